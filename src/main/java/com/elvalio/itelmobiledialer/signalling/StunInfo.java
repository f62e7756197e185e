/*
 * Loads the operator's fixed settings from app resources when constructed, and keeps the call
 * media options, which start from the field defaults and change only through setMediaOptions. The
 * switch's option string, once applied, overwrites the matching fields in place, and
 * enableSocialBypass can come from either source. Fields are public and unsynchronised, so readers
 * see whatever the last call left.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.res.Resources;

import com.ivitta_apps_limited.hya.R;

/**
 * The operator's settings, as they ship in res/values/operator.xml.
 */
public class StunInfo {
    /**
     * Read from the operator_name string resource in the constructor.
     */
    public String operatorName;
    /**
     * Host and port of the SIP switch, from resources; the port is read as a resource integer.
     */
    public String switchHost;
    public int switchPort;
    /** Whether the operator offers chat, which needs the user's presence on the switch. */
    public boolean IM;
    /**
     * Kept as an int rather than a flag: the constructor sets it from a resource integer, and a
     * later "enableSocialBypass" media option replaces it.
     */
    public int enableSocialBypass;
    /** Base addresses of the billing, profile and file servers, each ending in "/". */
    public String billingUrl;
    /** The operator's online recharge store page, and the referral server's base address. */
    public String rechargeStoreUrl;
    public String referralServerUrl;
    /** The extension that reaches the operator's support, and whether top-up is offered. */
    public String SUPPORT_EXTENSION;
    public boolean TOPUP;
    public String profileServerUrl;
    public String fileServerUrl;

    /**
     * The call media options, which the switch may change when it takes the registration: a
     * byte-saver format that drops the RTP header and carries the sequence number in the last two
     * bytes, XOR-scrambled packets, a one-byte sequence number, padded duplicates, packets packed
     * in a random order, the jitter buffer and the frames per outgoing packet, the playback gain,
     * and the rotating sockets and their packet count for the social-media bypass.
     */
    public int byteSaver;
    public int useXorRTP;
    public int useOneByteSequence;
    public int duplicateOutgoingPacket;
    public boolean randomOutgoingPacket;
    /**
     * Defaults that hold until the switch sends a value for them.
     */
    public int jitterBufferLength = 3;
    public int OUTGOING_FRAME_PER_PACKET = 2;
    public double orgVoiceGain = 1;
    public int socialMediaSocketCount = 2;
    public int socialPacketSendingLimit = 50;

    /**
     * The header bytes in front of a received packet's own data: none, since the byte-saver format
     * has no RTP header and plain RTP is parsed from its first byte.
     */
    public int getRtpHeaderLength() {
        return 0;
    }

    /** Takes the media options in "name=value;name=value" form, as the switch sends them. */
    public void setMediaOptions(String options) {
        // A null string throws here; an empty string yields one empty piece, which the length
        // check skips. For example "byteSaver=1; jitterBufferLength = 5;foo" sets byteSaver to 1
        // and jitterBufferLength to 5 and ignores "foo".
        for (String option : options.split(";")) {
            // The limit of 2 keeps any further '=' inside the value.
            String[] pair = option.trim().split("=", 2);
            if (pair.length < 2) {
                continue;
            }
            String value = pair[1].trim();
            // Unknown names fall to default and are ignored; a non-numeric value throws
            // NumberFormatException, leaving options handled earlier in the string already
            // applied.
            switch (pair[0].trim()) {
                case "byteSaver": byteSaver = Integer.parseInt(value); break;
                case "useXorRTP": useXorRTP = Integer.parseInt(value); break;
                case "useOneByteSequence": useOneByteSequence = Integer.parseInt(value); break;
                case "duplicateOutgoingPacket": duplicateOutgoingPacket = Integer.parseInt(value); break;
                // Boolean.parseBoolean gives true only for "true" in any letter case, and false
                // for anything else.
                case "randomOutgoingPacket": randomOutgoingPacket = Boolean.parseBoolean(value); break;
                case "jitterBufferLength": jitterBufferLength = Integer.parseInt(value); break;
                case "orgVoiceGain": orgVoiceGain = Double.parseDouble(value); break;
                case "enableSocialBypass": enableSocialBypass = Integer.parseInt(value); break;
                case "socialMediaSocketCount": socialMediaSocketCount = Integer.parseInt(value); break;
                case "socialPacketSendingLimit": socialPacketSendingLimit = Integer.parseInt(value); break;
                default: break;
            }
        }
    }

    /**
     * Missing resources make the Resources getters throw; media options are not read here.
     */
    public StunInfo(Context context) {
        Resources resources = context.getResources();
        operatorName = resources.getString(R.string.operator_name);
        switchHost = resources.getString(R.string.sip_switch_host);
        switchPort = resources.getInteger(R.integer.sip_switch_port);
        IM = resources.getBoolean(R.bool.im_enabled);
        enableSocialBypass = resources.getInteger(R.integer.enable_social_bypass);
        billingUrl = resources.getString(R.string.billing_url);
        rechargeStoreUrl = resources.getString(R.string.recharge_store_url);
        referralServerUrl = resources.getString(R.string.referral_server_url);
        SUPPORT_EXTENSION = resources.getString(R.string.support_extension);
        TOPUP = resources.getBoolean(R.bool.topup_enabled);
        profileServerUrl = resources.getString(R.string.profile_server_url);
        fileServerUrl = resources.getString(R.string.file_server_url);
    }
}
