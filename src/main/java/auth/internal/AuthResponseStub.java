/*
 * Receives the service's binder replies to auth requests and routes each one by transaction code
 * to the operation held by the ResponseCallback. Result codes read their payload, check that the
 * operation's responseType expects that kind of reply, store any data on the operation and then
 * call ApiOperation.dispatchResponse. Event codes such as failure, code sent or verification
 * completed go straight to ResponseCallback methods without a type check. Every handled code casts
 * this to ResponseCallback, so concrete subclasses must be one.
 */
package auth.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzek;
import com.google.android.gms.internal.firebase_auth.zzem;
import com.google.android.gms.internal.firebase_auth.zzeq;
import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.android.gms.internal.firebase_auth.zzff;
import com.google.android.gms.internal.firebase_auth.zzfq;
import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.internal.AuthErrors;

import binder.BaseStub;
import binder.ParcelCodec;

public abstract class AuthResponseStub extends BaseStub implements AuthCallback {
    protected AuthResponseStub() {
        // Binder matches this callback interface by the descriptor handed to the base stub, so it
        // must stay identical to the one the sending service uses.
        super("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
    }


    // Dispatches an incoming binder transaction to the pending operation by its code.
    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply) {
        // This stays false unless the code's expected responseType matches the operation's.
        // checkState then throws IllegalStateException, so a reply that does not fit the pending
        // request never reaches dispatchResponse.
        boolean typeMatches = false;
        switch(code) {
            // Code 1 is accepted only for responseType 1. The token response is stored on the
            // operation before dispatch so the success path can read it.
            case 1: {
                zzff tokenResponse = ParcelCodec.readTypedObject(parcel, zzff.CREATOR);
                ResponseCallback callback = (ResponseCallback)this;
                if(callback.operation.responseType == 1) {
                    typeMatches = true;
                }

                Preconditions.checkState(typeMatches, "Unexpected response type: " + callback.operation.responseType);
                callback.operation.tokenResponse = tokenResponse;
                ApiOperation.dispatchResponse(callback.operation);
                break;
            }
            // The token response is read before the user info because that is the order in the
            // parcel. Operations built with super(2) need both, since their onSuccess passes
            // tokenResponse and userInfo on.
            case 2: {
                zzff tokenResponse = ParcelCodec.readTypedObject(parcel, zzff.CREATOR);
                zzfa userInfo = ParcelCodec.readTypedObject(parcel, zzfa.CREATOR);
                ResponseCallback callback = (ResponseCallback)this;
                if(callback.operation.responseType == 2) {
                    typeMatches = true;
                }

                Preconditions.checkState(typeMatches, "Unexpected response type: " + callback.operation.responseType);
                callback.operation.tokenResponse = tokenResponse;
                callback.operation.userInfo = userInfo;
                ApiOperation.dispatchResponse(callback.operation);
                break;
            }
            // Codes 3 and 4 read their payload but keep nothing from it. They only confirm
            // responseType 3 or 4 and dispatch.
            case 3: {
                ParcelCodec.readTypedObject(parcel, zzeq.CREATOR);
                ResponseCallback callback = (ResponseCallback)this;
                if(callback.operation.responseType == 3) {
                    typeMatches = true;
                }

                Preconditions.checkState(typeMatches, "Unexpected response type " + callback.operation.responseType);
                ApiOperation.dispatchResponse(callback.operation);
                break;
            }
            case 4: {
                ParcelCodec.readTypedObject(parcel, zzfq.CREATOR);
                ResponseCallback callback = (ResponseCallback)this;
                if(callback.operation.responseType == 4) {
                    typeMatches = true;
                }

                Preconditions.checkState(typeMatches, "Unexpected response type " + callback.operation.responseType);
                ApiOperation.dispatchResponse(callback.operation);
                break;
            }
            // A failure status goes to onFailure with no responseType check, so it can end an
            // operation of any type.
            case 5: {
                Status status = ParcelCodec.readTypedObject(parcel, Status.CREATOR);
                ((ResponseCallback)this).onFailure(status);
                break;
            }
            // Codes 6, 7, 8 and 13 store nothing and expect responseType 5, 6, 7 and 9
            // respectively. For example, a code 7 reply passes the check only for an operation
            // whose responseType is 6.
            case 6: {
                ResponseCallback callback = (ResponseCallback)this;
                if(callback.operation.responseType == 5) {
                    typeMatches = true;
                }

                Preconditions.checkState(typeMatches, "Unexpected response type " + callback.operation.responseType);
                ApiOperation.dispatchResponse(callback.operation);
                break;
            }
            case 7: {
                ResponseCallback callback = (ResponseCallback)this;
                if(callback.operation.responseType == 6) {
                    typeMatches = true;
                }

                Preconditions.checkState(typeMatches, "Unexpected response type " + callback.operation.responseType);
                ApiOperation.dispatchResponse(callback.operation);
                break;
            }
            case 8: {
                // The string in this reply is read and dropped.
                parcel.readString();
                ResponseCallback callback = (ResponseCallback)this;
                if(callback.operation.responseType == 7) {
                    typeMatches = true;
                }

                Preconditions.checkState(typeMatches, "Unexpected response type " + callback.operation.responseType);
                ApiOperation.dispatchResponse(callback.operation);
                break;
            }
            // Codes 9 to 12 and 14 forward their payload straight to ResponseCallback without any
            // responseType check.
            case 9: {
                String value = parcel.readString();
                ((ResponseCallback)this).onCodeSent(value);
                break;
            }
            case 10: {
                PhoneAuthCredential credential = ParcelCodec.readTypedObject(parcel, PhoneAuthCredential.CREATOR);
                ((ResponseCallback)this).onVerificationCompleted(credential);
                break;
            }
            case 11: {
                String value = parcel.readString();
                ((ResponseCallback)this).onAutoRetrievalTimeout(value);
                break;
            }
            case 12: {
                // The status is read before the credential because the two objects sit in the
                // parcel in that order.
                Status status = ParcelCodec.readTypedObject(parcel, Status.CREATOR);
                PhoneAuthCredential credential = ParcelCodec.readTypedObject(parcel, PhoneAuthCredential.CREATOR);
                ((ResponseCallback)this).onFailureWithCredential(status, credential);
                break;
            }
            case 13: {
                ResponseCallback callback = (ResponseCallback)this;
                if(callback.operation.responseType == 9) {
                    typeMatches = true;
                }

                Preconditions.checkState(typeMatches, "Unexpected response type " + callback.operation.responseType);
                ApiOperation.dispatchResponse(callback.operation);
                break;
            }
            case 14: {
                zzek phoneResponse = ParcelCodec.readTypedObject(parcel, zzek.CREATOR);
                ((ResponseCallback)this).onPhoneAuthResponse(phoneResponse);
                break;
            }
            case 15: {
                zzem secondFactorResponse = ParcelCodec.readTypedObject(parcel, zzem.CREATOR);
                ResponseCallback callback = (ResponseCallback)this;
                // The second-factor response is saved on the operation before fail is called, so
                // whatever handles the REQUIRES_SECOND_FACTOR_AUTH error can still read it. No
                // type check applies here.
                callback.operation.secondFactorResponse = secondFactorResponse;
                callback.operation.fail(AuthErrors.statusFor("REQUIRES_SECOND_FACTOR_AUTH"));
                break;
            }
            default: {
                // Unknown codes report the transaction as not handled. Every handled code breaks
                // out of the switch and returns true.
                return false;
            }
        }

        return true;
    }
}
