/*
 * Stand-in for Google Play services' instance-ID registration, which gives Firebase push tokens
 * from Google's servers and cannot run here. Registered for com.google.iid.TOKEN_REQUEST, it
 * answers each token request of the Firebase library with a new token, through the Messenger
 * that the request carries, and keeps the tokens it gave.
 */
package playservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TokenIssuer extends BroadcastReceiver {
    public static final String TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";
    public final List<String> issued = new CopyOnWriteArrayList<>();

    @Override
    public void onReceive(Context context, Intent request) {
        Messenger replyTo = request.getParcelableExtra("google.messenger");
        // The request's key, "|ID|<number>|", goes back before the token.
        String key = request.getStringExtra("kid");
        // The token is made locally from the sender and a random UUID, with no call to Google's
        // servers as Play services makes.
        String token = request.getStringExtra("sender") + ":" + UUID.randomUUID();
        issued.add(token);
        Message reply = Message.obtain();
        reply.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", key + ":" + token);
        try {
            replyTo.send(reply);
        } catch (RemoteException e) {
            issued.remove(token);
        }
    }
}
