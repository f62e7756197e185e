package com.elvalio.itelmobiledialer.ims;

/**
 * What an attachment page hands the chat. Codes: 0 an emoticon, 1 a gallery file, 2 a location
 * text, 3 an audio file, 4 a captured file, 5 a file link, 6 a file path, 7 a sticker, 8 a Drive
 * file.
 */
public interface OptionsResultListener {
    void onOptionResult(int resultCode, String resultData);
}
