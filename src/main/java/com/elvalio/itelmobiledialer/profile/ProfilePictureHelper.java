/*
 * Exchanges profile pictures and chat file attachments with a file server over multipart HTTP
 * POSTs, and prepares the local bitmaps and storage paths they use. Every transfer runs as an
 * AsyncTask. In doInBackground it asks the server for a nonce and hashes nonce, user name and
 * password into an MD5 hex string. It then sends the real upload or download request with that
 * hash and nonce, and onPostExecute reports the result on the main thread through toasts, local
 * broadcasts or DialerService callbacks. Server replies are comma-separated key=value text that
 * parseServerResponse reduces to its values, the first read as a numeric status. Profile pictures
 * are shrunk to about 200 pixels, saved as a temporary JPEG and checksummed, and after a
 * successful upload are copied into a per-user profile image folder that the static helpers also
 * read.
 */
package com.elvalio.itelmobiledialer.profile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ivitta_apps_limited.hya.R;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import com.elvalio.itelmobiledialer.ims.IMSPeopleSelectionActivity;
import com.elvalio.itelmobiledialer.ims.ImsProfileImageUpdater;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextProvider;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.DensityUtil;


import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class ProfilePictureHelper {
	/**
	 * Set only by saveAndUploadImage; uploadProfilePicture builds its own local File at the same
	 * path instead of using this field.
	 */
	private File tempFile;
	/**
	 * Used by the inner tasks to build the progress dialog and show toasts, so it must be a
	 * context that can host a dialog; the static helpers go through AppContextProvider instead.
	 */
	private Context context;
	/**
	 * Bound to context once in the constructor; the two download tasks post their completion
	 * intents through it from onPostExecute on the main thread.
	 */
	private LocalBroadcastManager localBroadcaster;

	public ProfilePictureHelper(Context context)
	{
		this.context = context; 
		localBroadcaster = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Builds the credential sent in place of the plain password: the MD5 of nonce, user name and
	 * password joined in that order, as 32 lowercase hex digits. Because the nonce comes from a
	 * fresh server reply, the same password gives a different value on every request. Only the key
	 * and user name reach the log; the password is masked.
	 */
	private String computeMd5(String key, String username, String password)
	{
		String valToBeHashed = key + username + password;

		Log.d("profile-test", "String to be md5 " + key + username + "****");

		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("MD5");
			md.update(valToBeHashed.getBytes("UTF-8")); // encoding to any other format (like "ISO-8859-1") gives different hash values for same string
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		byte byteData[] = md.digest();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 forces a three-digit hex string whose first digit is then dropped, so
			// every byte gives exactly two digits and keeps its leading zero: byte 0x0a gives 10 +
			// 256 = 266, which is "10a", trimmed to "0a".
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	/**
	 * Result of a nonce request. The defaults of -1 and null mean no usable reply, and every
	 * caller goes on only when value is non-null.
	 */
	private static final class NonceResponse
	{
		public int statusCode = -1;
		public String value = null;
	}

	/**
	 * Requests a nonce with just the request type and user name; the password argument is never
	 * sent. A non-200 status, an unparseable reply or any exception leaves the defaults in place,
	 * and the connection is always disconnected in finally. Only FileUploadTask calls this, and it
	 * reads only value.
	 */
	private NonceResponse fetchNonce(String uri, String username, String password)
	{
		Log.i("profile-test","**********Inside get nonce new************");
		NonceResponse nonceResponse = new NonceResponse();
		HttpURLConnection conn = null;
		try
		{
			int status = -1;

			URL url = new URL(uri);
			conn = (HttpURLConnection) url.openConnection();
			// Fifteen seconds to connect and twenty to wait for data; a timeout arrives as
			// SocketTimeoutException and is only logged, so the caller sees the default response.
			conn.setConnectTimeout(15000); // Milliseconds
			conn.setReadTimeout(20000); // Milliseconds
			MultipartEntity getNonce = new MultipartEntity();
			getNonce.addPart("requesttype", new entity.StringBody("getNonce"));
			getNonce.addPart("username", new entity.StringBody(username));

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			// Fixed-length streaming sends the body without buffering it in the connection, so the
			// multipart entity must report its exact byte count before writeTo runs; that is why
			// the entity is fully built first.
			conn.setFixedLengthStreamingMode((int) getNonce.getContentLength());
			conn.setRequestProperty("Connection","close");

			// Copies the multipart Content-Type header, which carries the boundary the server
			// needs to split the parts.
			conn.setRequestProperty(getNonce.getContentType().getName(), getNonce.getContentType().getValue());

			OutputStream uploadStream = conn.getOutputStream();
			getNonce.writeTo(uploadStream);
			uploadStream.close();

			// Reading the response code completes the exchange after the request body has been
			// written and closed.
			status = conn.getResponseCode();
			Log.i("profile-test","HTTP status code " + status);
			if (status != HttpURLConnection.HTTP_OK) 
			{
				Log.e("profile-test","HTTP status code is not http ok!!!. status code : " + status);
				nonceResponse.statusCode = -1;
				nonceResponse.value = null;
			}
			else
			{
				// Lines are joined without separators, so a reply spread over several lines
				// becomes one string before parsing.
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder content = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) 
				{
					content.append(line);
				}
				in.close();
				Log.i("profile-test","Response before parsing "+ content.toString().trim().replaceAll("\\<[^>]*>", ""));
				// Markup tags are stripped first, so a reply wrapped in HTML elements still
				// reduces to its key=value text.
				String[] parsedResponse = parseServerResponse(content.toString().trim().replaceAll("\\<[^>]*>", ""));
				Log.i("profile-test","Response after parsing "+ parsedResponse.length + " " + parsedResponse[0]);

				// A single value is taken as the server's status with no nonce; for example a
				// reply of status=106 gives statusCode 106 and value null.
				if(parsedResponse.length == 1)
				{
					nonceResponse.statusCode = Integer.parseInt(parsedResponse[0]);
					nonceResponse.value = null;
				}
				else if(parsedResponse.length == 2)
				{
					// only the nonce is taken here, the status code is left as it is
					nonceResponse.value = parsedResponse[1];
				}
			}
		} 
		catch (MalformedURLException ex) 
		{
			Log.e("profile-test","MalformedURLException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		} 
		catch (SocketTimeoutException ex) 
		{
			Log.e("profile-test","SocketTimeoutException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		} 
		catch (IOException ex) 
		{
			Log.e("profile-test","IOException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		}
		catch (Exception ex) 
		{
			Log.e("profile-test","Exception in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		}
		finally 
		{
			if (conn != null) 
			{
				conn.disconnect();
			}
		}
		return nonceResponse;
	}

	/**
	 * Same nonce request as fetchNonce, but it adds an optional hash part and keeps both the
	 * status and the nonce from a two-value reply. The profile upload passes its picture checksum
	 * here and branches on the returned status. Downloads pass null, so no hash part is sent.
	 */
	private NonceResponse fetchNonceByHash(String uri, String username, String hash)
	{
		Log.i("profile-test","**********Inside get nonce ************");
		NonceResponse nonceResponse = new NonceResponse();
		HttpURLConnection connection = null;

		try
		{
			int status = -1;

			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000); // Milliseconds
			connection.setReadTimeout(20000); // Milliseconds
			MultipartEntity getNonce = new MultipartEntity();
			getNonce.addPart("requesttype", new entity.StringBody("getNonce"));
			getNonce.addPart("username", new entity.StringBody(username));

			if(hash != null)
			{
				getNonce.addPart("hash", new entity.StringBody(hash));
			}

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setFixedLengthStreamingMode((int) getNonce.getContentLength());
			connection.setRequestProperty("Connection","close");
			connection.setRequestProperty(getNonce.getContentType().getName(), getNonce.getContentType().getValue());

			OutputStream uploadStream = connection.getOutputStream();
			getNonce.writeTo(uploadStream);
			uploadStream.close();

			status = connection.getResponseCode();
			Log.i("profile-test","HTTP status code " + status);
			if (status != HttpURLConnection.HTTP_OK) 
			{
				Log.e("profile-test","HTTP status code is not http ok!!!. status code : " + status);
				nonceResponse.statusCode = -1;
				nonceResponse.value = null;
			}
			else
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder content = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) 
				{
					content.append(line);
				}
				in.close();

				Log.i("profile-test","Response before parsing "+ content.toString().trim());

				String[] parsedResponse = parseServerResponse(content.toString().trim());
				// A reply in which any comma-separated piece lacks exactly one '=' parses to null
				// and is reported as statusCode -1.
				if(parsedResponse != null)
				{
					if(parsedResponse.length == 1)
					{
						nonceResponse.statusCode = Integer.parseInt(parsedResponse[0]);
						nonceResponse.value = null;
					}
					else if(parsedResponse.length == 2)
					{
						// For a reply such as status=112,nonce=xyz both the code and the nonce are
						// kept; ProfileImageUploadTask needs the code to decide whether the image
						// bytes must be sent.
						nonceResponse.statusCode = Integer.parseInt(parsedResponse[0]);
						nonceResponse.value = parsedResponse[1];
					}
				}
				else{
					nonceResponse.statusCode = -1;
					nonceResponse.value = null;
					Log.i("profile-test","Response can not be parsed properly");
				}
			}
		} catch (MalformedURLException ex) {
			Log.e("profile-test","MalformedURLException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		} catch (SocketTimeoutException ex) {
			Log.e("profile-test","SocketTimeoutException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		} catch (IOException ex) {
			Log.e("profile-test","IOException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		}catch (Exception ex) {
			Log.e("profile-test","Exception in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		}finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return nonceResponse;
	}

	/**
	 * Shrinks the picture behind imageUri, writes it as temp.jpg in the app's external files
	 * directory, and removes the original through the content resolver before starting the upload
	 * task. If the URI cannot be opened, openFileDescriptor throws FileNotFoundException to the
	 * caller and nothing is uploaded. The task runs on the thread pool executor, so it can run
	 * alongside other AsyncTasks instead of waiting in the default serial queue.
	 */
	public final void uploadProfilePicture(ImageView imageView,
			String userName, String password,
			Context mContext, Uri imageUri, ProfileUpdateListener profileUpdateListener) throws FileNotFoundException
	{
		File root = AppContextProvider.getInstance().getContext().getExternalFilesDir(null);

		File tempFile = new File(root,"temp.jpg");

		String destinationFilePath = tempFile.getAbsolutePath();

		Uri originalImageUri = imageUri;

		FileDescriptor fileDescriptor = null;
		ParcelFileDescriptor parcelFileDescriptor = null;

		parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(originalImageUri, "r");
		fileDescriptor = parcelFileDescriptor.getFileDescriptor();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image bounds into options, without allocating pixels, so
		// the sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		// With the 200 by 200 target, a 4000 by 3000 photo decodes at inSampleSize 15, as traced
		// in calculateInSampleSize.
		options.inSampleSize = calculateInSampleSize(options, 200, 200);
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);


		FileOutputStream out = null;
		try
		{
			File file = new File(destinationFilePath);
			out = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		// Quality 100 keeps full JPEG quality; the file gets smaller because of the sampled
		// decode, not because of compression.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

		try
		{
			// The delete runs only after the reduced copy has been written. A provider that
			// refuses it is just logged, and the upload still goes ahead.
			int deleteStatus = mContext.getContentResolver().delete(imageUri, null, null);

			if(deleteStatus > 0 )
			{
				Log.i("profile-test","original image file deleted");
			}
			else
			{
				Log.i("profile-test","original image file not deleted");
			}
		}
		catch (Exception e)
		{
			Log.i("profile-test","exception during original source image file deletion -"+ e);
			e.printStackTrace();
		}

		ProfileImageUploadTask task = new ProfileImageUploadTask(imageView, profileUpdateListener);
		// The four strings arrive in doInBackground as inputStuff[0] to [3]. The handler path is
		// appended to the fileServerUrl taken from SIPProvider.getStunInfo().
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SIPProvider.getStunInfo().fileServerUrl + "app/profilePictureHandler.do", userName, password, tempFile.getAbsolutePath());
	}

	/**
	 * Uploads one profile picture. It checksums the temp file, asks for a nonce together with that
	 * checksum, and then sends the upload request with or without the image bytes, depending on
	 * the returned status. An indeterminate, cancelable progress dialog shows while it runs, and
	 * the final code is turned into a toast.
	 */
	@SuppressLint("InlinedApi")
	private final class ProfileImageUploadTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Decimal string of the checksum. It is set in doInBackground and read later on the main
		 * thread by onSuccessfullyUpdated.
		 */
		private String pichash;
		public ImageView imageView = null;
		public ProgressDialog progressDialog;
		/**
		 * Set only by the constructor that takes a listener. When set, it must be a
		 * UserProfileCallback, because onSuccessfullyUpdated casts it to that type.
		 */
		private ProfileUpdateListener callback = null;
		/**
		 * Kept so that onSuccessfullyUpdated copies and then deletes the same temp file that was
		 * uploaded.
		 */
		private String sourceFilePath;

		/**
		 * Used by saveAndUploadImage. With no listener, the profile screen is not asked to reload
		 * after success.
		 */
		ProfileImageUploadTask(ImageView imageView)
		{
			this.imageView = imageView;

			// If the dialog cannot be built, the error is only printed and progressDialog stays
			// null.
			try
			{
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getString(com.ivitta_apps_limited.hya.R.string.uploading));
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ProfileImageUploadTask(ImageView imageView, ProfileUpdateListener profileUpdateListener)
		{
			this.imageView = imageView;

			try
			{
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getString(com.ivitta_apps_limited.hya.R.string.uploading));
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			callback = profileUpdateListener;
		}

		/**
		 * Runs on a worker thread. It returns -1 for a missing parameter, a missing nonce, a nonce
		 * status other than the two handled below, or any exception; otherwise it returns the code
		 * from uploadImageRequest.
		 */
		@Override
		protected final Integer doInBackground(String... inputStuff)
		{
			int statusCode = -1;

			try
			{
				String serverUri = inputStuff[0];
				String ownerUsername = inputStuff[1];
				String userPassword = inputStuff[2];
				sourceFilePath = inputStuff[3];

				if(serverUri == null || ownerUsername == null || userPassword == null || sourceFilePath == null)
				{
					Log.i("profile-test", "ImageUploader params not properly set");
					return statusCode;
				}

				// Fletcher-style checksum of the image file, sent as the picture hash
				long Sum1 = 0xffff, Sum2 = 0xffff;

				// The whole file is read into memory; readFileBytes returns the bytes read so far
				// rather than failing when a read breaks off midway.
				byte[] fileContentData = readFileBytes(sourceFilePath);

				int len = fileContentData.length;

				// An odd length gets one zero byte appended so the data divides into 16-bit
				// big-endian words: a 3-byte file 01 02 03 becomes the words 0x0102 and 0x0300.
				if (len % 2 == 1) 
				{
					ByteBuffer auxByteBuffer = ByteBuffer.allocate(len + 1);
					auxByteBuffer.put(fileContentData);
					auxByteBuffer.put((byte) 0x00);

					fileContentData = auxByteBuffer.array();

					len = len + 1;
				}

				int index = 0;

				// From here on, len counts words, not bytes.
				len = len / 2;
				while (len > 0) 
				{
					// Words are summed in blocks of at most 359. After each block both sums are
					// folded, which adds the part above bit 15 back into the low 16 bits.
					int tlen = (len > 359) ? 359 : len;
					len -= tlen;
					do 
					{
						// Each word is built big-endian from two bytes, masked with 0xff so that
						// negative Java bytes do not sign-extend.
						Sum1 = Sum1 + (((fileContentData[index] & 0xff) << 8) | (fileContentData[index + 1] & 0xff));
						Sum2 = Sum2 + Sum1;
						index += 2; 
					} while (--tlen > 0);

					Sum1 = ((Sum1 & 0xffff) + (Sum1 >> 16));
					Sum2 = ((Sum2 & 0xffff) + (Sum2 >> 16));
				}

				// A final fold catches any carry left by the last block's fold.
				Sum1 = ((Sum1 & 0xffff) + (Sum1 >> 16));
				Sum2 = ((Sum2 & 0xffff) + (Sum2 >> 16));

				// Worked example for 01 02 03: starting from 65535, Sum1 becomes 65793 then 66561,
				// and Sum2 becomes 131328 then 197889. Folding gives Sum1 1026 and Sum2 1284, so
				// pichash is 1284 * 65536 + 1026 = 84149250. An empty file skips the loop and
				// gives 4294967295.
				pichash = String.valueOf((Sum2 << 16) | Sum1);

				Log.i("profile-test","Image Hash " + pichash);

				// The checksum goes with the nonce request, and the status in that reply chooses
				// the branch below.
				NonceResponse nonceModel = fetchNonceByHash(serverUri, ownerUsername, pichash);

				String nonce = nonceModel.value;
				if(nonce != null)
				{
					// The nonce is fetched once and sent again in the upload request, so the MD5
					// must be built from exactly this value.
					String md5 = computeMd5(nonce, ownerUsername, userPassword);
					if(nonceModel.statusCode == 112) // upload together with the image file
					{
						statusCode = uploadFromPath(serverUri, ownerUsername, md5, nonceModel.value, pichash, sourceFilePath);
					}
					else if(nonceModel.statusCode == 111) // upload without the image file
					{
						statusCode = uploadFromPath(serverUri, ownerUsername, md5, nonceModel.value, pichash, null);
					}
				}
				else{
					Log.e("profile-test","Nonce received"+ nonce);
					Log.e("profile-test","Nonce was not properly received");
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.i("profile-test","Exception inside do in background "+ e.toString());
				return -1;
			}
			return statusCode; // 0 (Success)
		}

		/**
		 * Runs on the main thread and first dismisses the dialog. Code 0 stores and shows the new
		 * picture before the success toast. -1 and each listed server code map to their own string
		 * resource, and any other code just closes the dialog. Any exception, including a failed
		 * cast in onSuccessfullyUpdated, is printed and skips the remaining steps, so the success
		 * toast is then not shown.
		 */
		@Override
		protected final void onPostExecute(Integer result)
		{
			try
			{
				progressDialog.dismiss();

				int resultVal = result.intValue();
				switch (resultVal) 
				{
				case 0:
					onSuccessfullyUpdated();
					Toast.makeText(context, com.ivitta_apps_limited.hya.R.string.uploading_successful, Toast.LENGTH_LONG).show();
					break;
				case -1:
					Toast.makeText(context, com.ivitta_apps_limited.hya.R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
					break;
				case 106:
					Toast.makeText(context, com.ivitta_apps_limited.hya.R.string.error_profile_invalid_nonce, Toast.LENGTH_LONG).show();
					break;
				case 108:
					Toast.makeText(context, com.ivitta_apps_limited.hya.R.string.error_profile_invalid_password, Toast.LENGTH_LONG).show();
					break;
				case 109:
					Toast.makeText(context, com.ivitta_apps_limited.hya.R.string.error_profile_invalid_user, Toast.LENGTH_LONG).show();
					break;
				case 114:
					Toast.makeText(context, com.ivitta_apps_limited.hya.R.string.error_profile_invalid_param, Toast.LENGTH_LONG).show();
					break;
				case 113:
					Toast.makeText(context, com.ivitta_apps_limited.hya.R.string.error_profile_insufficient_param, Toast.LENGTH_LONG).show();
					break;
				case 101:
					Toast.makeText(context, com.ivitta_apps_limited.hya.R.string.error_profile_internal_server_error, Toast.LENGTH_LONG).show();
					break;
				default:
					break;

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Shows the progress dialog on the main thread before the background work starts; a dialog
		 * that is null or cannot be shown is ignored.
		 */
		@Override
		protected final void onPreExecute()
		{
			super.onPreExecute();
			try
			{
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Makes the uploaded picture the local one after a code-0 reply. The steps run in order:
		 * the checksum is saved under mypichash, the temp file is copied over the own profile
		 * image from getProfileImageFile(null), and the temp file is deleted. The ImageView is
		 * then redrawn from the copy, and finally the profile activity reloads. If the copy
		 * throws, the delete is skipped and the temp file stays.
		 */
		private void onSuccessfullyUpdated()
		{
			Log.i("profile-test","***** onSuccessfullyUpdate sourceFilePath "+ sourceFilePath);


			Context appContext = AppContextProvider.getInstance().getContext();

			SharedPreferences prefs = appContext.getSharedPreferences("MobileDialer", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("mypichash", pichash);
			// commit writes synchronously, so the hash is stored before the picture file is
			// replaced.
			editor.commit();

			File profileImageFile = getProfileImageFile(null);
			File sourceImageFile;
			try
			{
				sourceImageFile = new File(sourceFilePath);
				DensityUtil.copyFile(sourceImageFile, profileImageFile);
				sourceImageFile.delete();

			} catch (IOException e) {
				e.printStackTrace();
			}

			if(profileImageFile.exists())
			{
				if(imageView != null)
				{
					Bitmap bitmap = decodeSampledBitmap(profileImageFile.getAbsolutePath(), imageView.getHeight(), imageView.getWidth());
					imageView.setImageBitmap(bitmap);
				}
			}

			if(callback != null)
			{
				// The listener is cast to UserProfileCallback so its activity can be handed to
				// UserProfileActivity.loadProfileImage.
				UserProfileActivity.loadProfileImage(((UserProfileCallback)callback).activity);
			}
		}

		/**
		 * Chooses between the two request forms. A null path sends the hash-only request; a path
		 * must name an existing regular file, or the method returns -1 without any network call.
		 * Exceptions also give -1.
		 */
		private int uploadFromPath(String serverUri, String username, String md5, String nonce, String pichash, String sourceFilePath)
		{
			try 
			{
				if(sourceFilePath == null)
				{
					return uploadImageRequest(serverUri, username, md5, nonce, pichash, null);
				}
				else
				{
					Log.i("profile-test","File path "+sourceFilePath);
					File sourceFile = new File(sourceFilePath);
					if (sourceFile.isFile()) 
					{
						/**
						 * If local file exists
						 */
						if(sourceFile.exists())
						{
							return uploadImageRequest(serverUri, username, md5, nonce, pichash, sourceFile.getAbsolutePath());
						}

					} else {
						progressDialog.dismiss();
						Log.e("profile-test","Source File not exist :" + sourceFilePath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		/**
		 * Sends the uploadImage request with the MD5 credential, nonce and checksum, and adds the
		 * image as the imageFile part only when a path is given. It returns the first value of a
		 * parseable 200 reply as the status. A non-200 status, an unparseable reply, a non-numeric
		 * first value, a reply of three or more values, or any exception all end in -1.
		 */
		private int uploadImageRequest(String serverUri, String username, String md5, String nonce, String pichash, String sourceFilePath)
		{
			Log.i("profile-test", "*******Inside upload file HttpURLConnection *******");

			HttpURLConnection connection = null;

			try 
			{
				int status = -1;

				URL url = new URL(serverUri);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000); // Milliseconds
				connection.setReadTimeout(20000); // Milliseconds
				MultipartEntity uploadImageData = new MultipartEntity();
				uploadImageData.addPart("requesttype", new entity.StringBody("uploadImage"));
				uploadImageData.addPart("username", new entity.StringBody(username));
				uploadImageData.addPart("password", new entity.StringBody(md5));
				uploadImageData.addPart("nonce", new entity.StringBody(nonce));
				uploadImageData.addPart("hash", new entity.StringBody(pichash));

				if (sourceFilePath != null) {
					File sourceFile = new File(sourceFilePath);
					entity.FileBody senddata = new entity.FileBody(sourceFile, 0);
					uploadImageData.addPart("imageFile", senddata);
				}
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				// The declared length includes the file part, so the file must not change size
				// between building the entity and writing it.
				connection.setFixedLengthStreamingMode((int) uploadImageData.getContentLength());
				connection.setRequestProperty("Connection","close");
				connection.setRequestProperty(uploadImageData.getContentType().getName(), uploadImageData.getContentType().getValue());

				OutputStream uploadStream = connection.getOutputStream();
				uploadImageData.writeTo(uploadStream);

				uploadStream.close();

				status = connection.getResponseCode();
				Log.i("profile-test","HTTP status code " + status);

				if (status != HttpURLConnection.HTTP_OK) {
					Log.e("profile-test", "HTTP status code is not http ok!!!. status code : " + status);
				}else{
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder content = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						content.append(line);
					}
					in.close();

					Log.i("profile-test","Response before parsing "+ content.toString().trim());

					String parsedResponse[] = parseServerResponse(content.toString().trim());

					if(parsedResponse != null)
					{
						if(parsedResponse.length == 1)
						{
							return Integer.parseInt(parsedResponse[0]);
						}
						else if(parsedResponse.length == 2)
						{
							return Integer.parseInt(parsedResponse[0]);
						}
					}
					else{
						Log.i("profile-test","Response can not be parsed properly");
						return -1;
					}
				}
			} 
			catch (MalformedURLException ex) 
			{
				Log.e("profile-test","MalformedURLException in fileUploadRequestHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} 
			catch (SocketTimeoutException ex) 
			{
				Log.e("profile-test","SocketTimeoutException in fileUploadRequestHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} 
			catch (IOException ex) 
			{
				Log.e("profile-test","IOException in fileUploadRequestHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			}
			catch (Exception ex) 
			{
				Log.e("profile-test","Exception in fileUploadRequestHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			}
			finally 
			{
				if (connection != null) 
				{
					connection.disconnect();
				}
			}
			return -1;
		}
	}

	/**
	 * Marker type with no methods; ProfileImageUploadTask casts whatever it receives to
	 * UserProfileCallback when it reloads the profile.
	 */
	public interface ProfileUpdateListener
	{

	}

	/**
	 * Variant of uploadProfilePicture for a plain file path. It decodes srcImagePath at about 200
	 * by 200, writes it to temp.jpg in the app's external files directory, deletes the source
	 * file, and starts ProfileImageUploadTask without a listener on the default AsyncTask
	 * executor. Its four strings reach doInBackground in the order given, as inputStuff[0] to [3].
	 */
	public final void saveAndUploadImage(String uid, final ImageView imageView, String imageFile, String password, String srcImagePath)
	{

		Context mContext = AppContextProvider.getInstance().getContext();
		File root = mContext.getExternalFilesDir(null);

		tempFile = new File(root,"temp.jpg");
		String destinationFilePath = tempFile.getAbsolutePath();

		Bitmap bitmap = decodeSampledBitmap(srcImagePath, 200, 200);	
		FileOutputStream out = null;
		try 
		{
			File file = new File(destinationFilePath);
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

		try
		{
			// A failed delete is only logged; the upload still goes ahead from the temp copy.
			if(new File(srcImagePath).delete())
			{
				Log.i("profile-test","original image file deleted");
			}
			else
			{
				Log.i("profile-test","original image file not deleted");
			}
		}
		catch (Exception e)
		{
			Log.e("profile-test","exception during original source image file deletion -"+ e);
			e.printStackTrace();
		}

		ProfileImageUploadTask task = new ProfileImageUploadTask(imageView);
		task.execute(uid, imageFile, password, tempFile.getAbsolutePath());
	}

	/**
	 * Chooses the BitmapFactory sampling divisor. It is 1 when the image already fits. Otherwise
	 * it starts at the smaller of the rounded height and width ratios and rises until the sampled
	 * pixel count is at most twice reqWidth times reqHeight. With 200 by 200, a 4000 by 3000 image
	 * gives ratios 15 and 20, so 15; 12,000,000 / 225 is about 53,333, under the 80,000 cap. A
	 * 6000 by 100 panorama gives ratios 1 (0.5 rounds up) and 30, so 1, and the loop then climbs
	 * to 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into the memory of the GPU, which
			// has a finite limit. Therefore we should also limit the total
			// pixels to a fixed number.
			final float totalPixels = width * height;
			float pixelDeterminator = 2;

			// Anything more than 2x the requested pixels we'll sample down further
			final float totalReqPixelsCap = reqWidth * reqHeight * pixelDeterminator;
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Two-pass decode of a file path: bounds first, then pixels at the divisor from
	 * calculateInSampleSize. The size is only cut by a whole-number factor, so the result can
	 * still be larger than requested, and callers needing a fixed size pass it to scaleBitmap. It
	 * returns null when the file cannot be decoded, which getProfileImageBitmap checks for.
	 */
	public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth,
			int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(imagePath, options);
	}

	/**
	 * Scales so that the longer side equals the larger requested dimension, keeping the aspect
	 * ratio with integer division. A 300 by 150 bitmap with a 100 by 80 request gives maxSide 100
	 * and a 100 by 50 result. A square 150 by 150 takes the else branch and becomes 100 by 100.
	 * Filtering is turned off.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight)
	{
		// the longer side of the result gets the larger of the two requested sizes
		int maxSide = reqWidth;

		if(maxSide <= reqHeight)
		{
			maxSide = reqHeight;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int scaledWidth;
		int scaledHeight;
		if (width > height) 
		{
			// landscape
			scaledWidth = maxSide;
			scaledHeight = height * maxSide / width;
		}
		else 
		{
			// portrait or square
			scaledWidth = width * maxSide / height;
			scaledHeight = maxSide;
		}
		bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

		return bitmap;
	}

	/**
	 * Starts an ImageDownloadTask on the default AsyncTask executor; targetUsername names the user
	 * whose picture is fetched and is also carried in the completion broadcast.
	 */
	public final void startImageDownload(File file, String serverUri, String ownerUsername, String password, String targetUsername)
	{
		new ImageDownloadTask(file).execute(serverUri, ownerUsername, password, targetUsername);
	}
	
	/**
	 * Downloads one user's profile picture into imageFile. It fetches a nonce without a hash,
	 * builds the MD5 credential and posts a downloadImage request. On code 0 it broadcasts the
	 * update and notifies the two IMS views on the main thread.
	 */
	@SuppressLint("InlinedApi")
	private final class ImageDownloadTask extends AsyncTask<String, Void, Integer> {
		private ImageView imageView = null;
		private File imageFile;
		private String targetUsername;

		/**
		 * Creates an empty destination file up front when it does not exist yet; a null file skips
		 * this step.
		 */
		ImageDownloadTask(File imageFile)
		{
			super();
			this.imageFile = imageFile;

			if(imageFile != null)
			{
				if(!imageFile.exists())
				{
					try
					{
						imageFile.createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		protected final Integer doInBackground(String... inputStuff) {
			int result = -1;

			try 
			{
				String serverUri = inputStuff[0];
				String ownerUsername = inputStuff[1];
				String userPassword = inputStuff[2];
				targetUsername = inputStuff[3];



				// targetUsername is not checked; when it is null, the request simply leaves out
				// the targetUsername part.
				if(serverUri == null || ownerUsername == null || userPassword == null)
				{
					Log.i("profile-test","Image downloader params not properly set" + "\nSever uri "+serverUri + "\nUser "+ownerUsername + "\nPass "+ (userPassword != null ? "****" : null));
					return result;
				}

				NonceResponse nonceModel = fetchNonceByHash(serverUri, ownerUsername, null);

				String nonce = nonceModel.value;
				if(nonce != null)
				{
					String md5 = computeMd5(nonce, ownerUsername, userPassword);

					result = downloadImageRequest(serverUri, ownerUsername, md5, targetUsername, nonce, imageFile);
				}
				else
				{
					Log.i("profile-test","Nonce was not properly received");
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("profile-test","Exception inside do in background "+ e.toString());
				return -1;
			}
			return result;
		}

		/**
		 * Codes other than 0 and -1, meaning a status the server sent instead of image bytes,
		 * produce neither a log line nor a broadcast.
		 */
		@Override
		protected final void onPostExecute(Integer result) {
			super.onPostExecute(result);
			int statusCode = result.intValue();
			if (statusCode == 0) 
			{
				if(imageFile.exists())
				{
					if(imageView != null)
					{
						Bitmap bitmap = decodeSampledBitmap(imageFile.getAbsolutePath(), imageView.getHeight(), imageView.getWidth());
						imageView.setImageBitmap(bitmap);
					}
				}
				Log.i("profile-test","Image download complete");

				// trigger localbroadcast
				Intent notificationIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
				// Receivers of this action read image_updated to learn whose picture changed; the
				// same action is also sent without this extra after chat file downloads.
				notificationIntent.putExtra("image_updated", targetUsername);
				localBroadcaster.sendBroadcast(notificationIntent);

				ImsProfileImageUpdater.onProfileImageUpdated(targetUsername);
				IMSPeopleSelectionActivity.onProfileImageUpdated(targetUsername);
			}
			else if (statusCode == -1) 
			{
				Log.i("profile-test","Image download failed");
			}
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Uses the Apache HttpClient instead of HttpURLConnection and decides by the body's
		 * content. If the whole body parses as key=value pairs, its first value is returned as the
		 * status. Otherwise the body is treated as the image, written over destinationFile, and 0
		 * is returned. The full body is buffered in memory first.
		 */
		private int downloadImageRequest(String serverUri, String username, String md5, String targetUsername, String nonce, File destinationFile)
		{
			Log.i("profile-test","*******Inside download file*******");

			HttpResponse response = null;
			try 
			{
				Log.i("profile-test","Username : "+username + " Target User "+ targetUsername + "  Md5 : ****");

				HttpClient httpclient = new DefaultHttpClient();

				HttpPost httpmethod = new HttpPost(serverUri);

				MultipartEntity buildnonce = new MultipartEntity();
				buildnonce.addPart("requesttype", new entity.StringBody("downloadImage"));
				buildnonce.addPart("username", new entity.StringBody(username));
				buildnonce.addPart("nonce", new entity.StringBody(nonce));
				buildnonce.addPart("password", new entity.StringBody(md5));

				if(targetUsername != null)
				{
					buildnonce.addPart("targetUsername", new entity.StringBody(targetUsername));
				}

				httpmethod.setEntity(buildnonce);

				response = httpclient.execute(httpmethod);

			}
			catch (Exception e) 
			{
				Log.i("profile-test","Exeption during httpExecute "+e);
			}
			HttpEntity entity = response.getEntity();

			if (entity == null) 
			{
				Log.i("profile-test","responseEntity is null");
			} 
			else 
			{
				try 
				{
					byte[] imageData;
					imageData = EntityUtils.toByteArray(entity);
					// The bytes are decoded with the platform default charset only to test for a
					// status reply; the raw bytes, not this string, are what gets written.
					String responseBody = new String(imageData);

					String[] parsedResponse = parseServerResponse(responseBody.trim());

					// Any body that does not split into pieces each holding exactly one '='
					// reaches the else branch and is saved as the image.
					if(parsedResponse != null)
					{
						return Integer.parseInt(parsedResponse[0]);
					}
					else
					{
						Log.i("profile-test","Write image data");
						FileOutputStream output = new FileOutputStream(destinationFile);
						output.write(imageData);
						output.close();
						return 0;
					}

				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return -1; //No internet connection/Server not reachable
		}
	}

	/**
	 * Returns a user's stored profile picture scaled to the request. It falls back to the contact
	 * photo from ContactPhotoLoader when no file exists or the file cannot be decoded. A null
	 * senderUid reads the device owner's own picture file.
	 */
	public static Bitmap getProfileImageBitmap(int reqWidth, int reqHeight, Context context, String senderUid)
	{
		File imageFile = getProfileImageFile(senderUid);
		Bitmap bitmap;
		if (imageFile != null && imageFile.exists())
		{
			Bitmap decoded = decodeSampledBitmap(imageFile.getAbsolutePath(), reqWidth, reqHeight);
			// fall back to the contact photo when the stored file can't be decoded
			bitmap = decoded == null ? ContactPhotoLoader.getContactPhoto(context, senderUid) : scaleBitmap(decoded, reqWidth, reqHeight);
		}
		else
		{
			bitmap = ContactPhotoLoader.getContactPhoto(context, senderUid);
		}
		return bitmap;
	}

	/**
	 * Resolves where a received media file goes, under the external files directory in <app
	 * name>/media, and creates that folder when needed. An existing file with that name is deleted
	 * first, so the download starts at an empty path. It returns null if the folder cannot be
	 * made. The context is read only for the app name, with a fixed fallback when it is null.
	 */
	public static File getDownloadedImageFile(DialerService context, String fileName)
	{
		Log.i("HttpFileTransfer", "getDownloadedImageFile ++");
		File tempFileInSenderDevice = null;
		String mediaDirectoy = null;

		String appName = null;
		if(context != null)
		{
			appName = context.getResources().getString(R.string.app_name);
		}
		if (appName == null) {
			appName = "CloudChat";
		}

		mediaDirectoy = appName + File.separator + "media";

		Context mContext = AppContextProvider.getInstance().getContext();
		File root = mContext.getExternalFilesDir(null);

		File outputMediaDir = new File(root, mediaDirectoy);
		boolean exists = outputMediaDir.exists();
		if (!exists)  // this Directory does not exist
		{
			Log.i("HttpFileTransfer", "make directory "+mediaDirectoy);
			outputMediaDir.mkdirs();
		}
		else
		{
			Log.d("HttpFileTransfer", "Already exists directory " + mediaDirectoy);
		}

		if (outputMediaDir.isDirectory()) 
		{
			tempFileInSenderDevice = new File(outputMediaDir, fileName);
			if (tempFileInSenderDevice.exists()) 
			{
				tempFileInSenderDevice.delete();
				tempFileInSenderDevice = new File(outputMediaDir, fileName);
				Log.i("HttpFileTransfer", "File Created  in "+mediaDirectoy+" file name "+fileName);

			} 
			else 
			{
				Log.i("HttpFileTransfer", "File not exists");
			}
		}
		else
		{
			Log.d("HttpFileTransfer", mediaDirectoy + " is not a directory!!!");
		}

		Log.i("HttpFileTransfer", "getDownloadedImageFile --");
		return tempFileInSenderDevice;
	}

	/**
	 * Reads a whole file into a byte array in 1024-byte chunks. A missing file throws to the
	 * caller from the stream constructor, but an IOException while reading is only logged and the
	 * bytes read so far are returned; the stream is closed either way.
	 */
	public static byte[] readFileBytes(String path) 
		throws IOException 
	{
	    File file = new File(path);
	    FileInputStream fis = new FileInputStream(file);
	    //create FileInputStream which obtains input bytes
	    //from a file in a file system
	    //FileInputStream is meant for reading streams of raw bytes
	    //such as image data. For reading streams of characters, 
	    //consider using FileReader.
	
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int len = 0;
	    try {
	        while ((len = fis.read(buffer)) != -1) {
	            byteArrayOutputStream.write(buffer, 0, len);
	        }
	    } catch (IOException e) {
	        Log.i("error","error");
	    } finally {
	        fis.close();
	    }
	    return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Maps a user to their profile picture path, root/<storage
	 * folder>/files/.nomedia/profile_images/<name>.jpg, and creates the folders on first use. A
	 * null uid gives OwnPropic.jpg; otherwise every non-digit is removed. So user-42a7 maps to
	 * 427.jpg, a uid with no digits maps to ".jpg", and uids with the same digits share one file.
	 * Returns null only if the folder is still not a directory.
	 */
	public static File getProfileImageFile(String senderUid)
	{
		File imageFile = null;

		StringBuilder builder = new StringBuilder(AppContextProvider.getInstance().getStorageFolderName());
		String separator = File.separator;
		builder.append(separator).append("files").append(separator).append(".nomedia");
		String mediaDirectoy = builder.append(separator).append("profile_images").toString();

		Context context = AppContextProvider.getInstance().getContext();

		File root = context.getExternalFilesDir(null);

		File outputMediaDir = new File(root, mediaDirectoy);
		boolean exists = outputMediaDir.exists();
		if (!exists)  // this Directory does not exist
		{
			outputMediaDir.mkdirs();
		}

		String outputMediaDirPath = outputMediaDir.getAbsolutePath();

		File tempFile = new File(outputMediaDirPath);

		if (tempFile.isDirectory()) 
		{
			String fileName;
			if(senderUid == null)
			{
				fileName = "OwnPropic.jpg";
			}
			else
			{
				fileName = senderUid.replaceAll("\\D",    "") + ".jpg";
			}

			imageFile = new File(tempFile, fileName);
		}
		return imageFile;
	}

	/**
	 * Turns a reply such as "status=112,nonce=abc" into ["112", "abc"]. It removes markup tags,
	 * splits on commas, and requires each piece to split on '=' into exactly two parts, keeping
	 * the second. It returns null as soon as a piece fails, for example "112" alone, "a=b=c",
	 * "key=" (split drops trailing empty parts) or an empty reply. Keys are never checked, so each
	 * value's meaning comes only from its position.
	 */
	private static String[] parseServerResponse(String response)
	{
		Log.i("profile-test","Trying to parse server response");

		String subStrings = response;
		subStrings = subStrings.replaceAll("\\<[^>]*>","");

		String[] splitParams = subStrings.split(",");
		for (int i = 0; i < splitParams.length; i++) 
		{
			Log.i("profile-test",splitParams[i]);
		}

		String[] removeStrings = new String[splitParams.length]; // takes the value after the = sign of each key=value pair
		for (int i = 0; i < splitParams.length; i++) 
		{
			String[] greaterSplitParams = splitParams[i].split("=");

			for (int j = 0; j < greaterSplitParams.length; j++) 
			{
				Log.i("profile-test",greaterSplitParams[j]);
			}

			if(greaterSplitParams.length != 2)
			{
				return null;
			}
			else
			{
				Log.i("profile-test",splitParams[i].trim());
				removeStrings[i] = greaterSplitParams[1];
				Log.i("profile-test",removeStrings[i]+" "+greaterSplitParams[1]);
			}
		}

		return removeStrings;
	}

	/**
	 * Queues a FileUploadTask against the UploadDownloadFile endpoint. The seven strings become
	 * inputStuff[0] to [6], the last an empty extra tag, and callback receives
	 * onFileUploadFinished when the task ends.
	 */
	public final void startFileUpload(String username, String password, String targetUser, String targetGroup, String sourceFile, String groupId, DialerService callback)
	{
		Log.i("HttpFileTransfer", "[DownloadHelper] uploadDownloadFileUpload ++");
		new FileUploadTask(callback, groupId).execute(SIPProvider.getStunInfo().fileServerUrl + "app/UploadDownloadFile.do", username, password, targetUser, targetGroup, sourceFile, "");

		Log.i("HttpFileTransfer", "[DownloadHelper] uploadDownloadFileUpload --");
	}
	
	/**
	 * Uploads a chat file for a target user or group. It fetches a nonce with fetchNonce, builds
	 * the MD5 credential, and sends an upload request carrying the file. The server's name for the
	 * stored file is captured in fileName and handed back with the result. The fields feed
	 * onPostExecute, so doInBackground sets them before its first early return.
	 */
	@SuppressLint("InlinedApi")
	private final class FileUploadTask extends AsyncTask<String, Void, Integer> {

		private String filePath;
		/**
		 * Stays empty unless a two- or three-value reply supplies the server-side name.
		 */
		private String fileName ="";
		private String toUser ="";
		private String toGroup = "";
		private String extraTag = "";
		/**
		 * Holds the DialerService passed to the constructor. The assignment compiles only because
		 * DialerService implements this interface, and onPostExecute casts it back.
		 */
		private FileUploadListener callback;
		private String groupId;
		
		FileUploadTask(DialerService callback, String groupId)
		{
			super();
			this.callback = callback;
			this.groupId = groupId;
		}

		@Override
		protected final Integer doInBackground(String... inputStuff) 
		{
			int result = -1;

			try 
			{
				String serverUri = inputStuff[0];
				String ownerUsername = inputStuff[1];
				String userPassword = inputStuff[2];
				String targetUsername = inputStuff[3];
				String targetGroup = inputStuff[4];
				filePath = inputStuff[5];
				extraTag = inputStuff[6];

				toUser = targetUsername;
				toGroup = targetGroup;

				if(serverUri == null || ownerUsername == null || userPassword == null || filePath == null)
				{
					Log.i("HttpFileTransfer","[DownloadHelper] [doInBackground] ImageUploader params not properly set");
					return result;
				}

				// Only value is checked here, because fetchNonce does not fill statusCode when a
				// nonce comes back.
				NonceResponse nonceModel = fetchNonce(serverUri, ownerUsername, userPassword);

				String nonce = nonceModel.value;
				if(nonce != null)
				{
					String md5 = computeMd5(nonce, ownerUsername, userPassword);
					result = uploadFileWithPath(serverUri, ownerUsername, md5, nonceModel.value, targetUsername, targetGroup, filePath);
				}
				else{
					Log.i("HttpFileTransfer","[DownloadHelper] [doInBackground] Nonce was not properly received");
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.i("HttpFileTransfer","[DownloadHelper] [doInBackground] Exception inside do in background");
				return -1;
			}
			return result; // 0 (Success)
		}

		/**
		 * Always reports to the service, passing true only for code 0. Every other code, whether a
		 * server status or -1, is reported as a failure with the same target, names and group id.
		 */
		@Override
		protected final void onPostExecute(Integer result)
		{
			Log.i("HttpFileTransfer", "[DownloadHelper] FileUploadNewAsyncTask ... onPostExecute ");
			try 
			{
				int resultVal = result.intValue();
				if (resultVal == 0) 
				{
					((DialerService) callback).onFileUploadFinished(toUser, toGroup, fileName, filePath, extraTag, groupId, true);
				}
				else 
				{
					((DialerService) callback).onFileUploadFinished(toUser, toGroup, fileName, filePath, extraTag, groupId, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected final void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Posts the upload form: requestType, user, password, nonce, toUser and toGroup, with the
		 * file as newFile. Its fileName parameter is the local path and is separate from the field
		 * this.fileName, which the reply fills. It returns the first reply value as the status; a
		 * non-200 status, an unparseable reply or any exception leaves -1.
		 */
		private int uploadFileRequest(String serverUri, String username, String md5, String nonce, String targetUser, String targetGroup, String fileName)
		{
			Log.i("HttpFileTransfer", "*******Inside upload file HttpURLConnection *******");

			HttpURLConnection connection = null;
			int result = -1;

			try{
				int status = -1;

				URL url = new URL(serverUri);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000); // Milliseconds
				connection.setReadTimeout(20000); // Milliseconds
				MultipartEntity uploadFile = new MultipartEntity();
				uploadFile.addPart("requestType", new entity.StringBody("upload"));
				uploadFile.addPart("user", new entity.StringBody(username));
				uploadFile.addPart("password", new entity.StringBody(md5));
				uploadFile.addPart("nonce", new entity.StringBody(nonce));
				uploadFile.addPart("toUser", new entity.StringBody(targetUser));
				uploadFile.addPart("toGroup", new entity.StringBody(targetGroup));

				if (fileName != null) {
					File sourceFile = new File(fileName);
					entity.FileBody senddata = new entity.FileBody(sourceFile);
					uploadFile.addPart("newFile", senddata);
				}
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setFixedLengthStreamingMode((int) uploadFile.getContentLength());
				connection.setRequestProperty("Connection","close");
				connection.setRequestProperty(uploadFile.getContentType().getName(), uploadFile.getContentType().getValue());

				OutputStream uploadStream = connection.getOutputStream();
				uploadFile.writeTo(uploadStream);

				uploadStream.close();

				status = connection.getResponseCode();
				Log.i("HttpFileTransfer", "HTTP status code " + status);

				if (status != HttpURLConnection.HTTP_OK) {
					Log.e("HttpFileTransfer", "HTTP status code is not http ok!!!. status code : " + status);
				}else{
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder content = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						content.append(line);
					}
					in.close();

					Log.i("HttpFileTransfer", "Response before parsing "+ content.toString().trim());
					String parsedResponse[] = parseServerResponse(content.toString().trim());
					if(parsedResponse != null)
					{
						// Reply shapes: one value is just the status; with two values the second
						// is the stored name; with three, the third is. Four or more set no status
						// and leave -1.
						if(parsedResponse.length == 1)
						{
							result = Integer.parseInt(parsedResponse[0]);
						}
						else if(parsedResponse.length == 2)
						{
							result = Integer.parseInt(parsedResponse[0]);
							this.fileName = parsedResponse[1];
							Log.d("HttpFileTransfer", "fileName: " + this.fileName);
						}
						else if(parsedResponse.length == 3)
						{
							result = Integer.parseInt(parsedResponse[0]);
							this.fileName = parsedResponse[2];
							Log.d("HttpFileTransfer", "fileName: " + this.fileName);
						}
					}
					else{
						Log.i("HttpFileTransfer","Response can not be parsed properly");
					}
					Log.i("HttpFileTransfer", "statusCode:" + result);
				}
			} 
			catch (MalformedURLException ex) 
			{
				Log.e("HttpFileTransfer","MalformedURLException in fileUploadRequestHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} 
			catch (SocketTimeoutException ex) 
			{
				Log.e("HttpFileTransfer","SocketTimeoutException in fileUploadRequestHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} 
			catch (IOException ex) 
			{
				Log.e("HttpFileTransfer","IOException in fileUploadRequestHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			}
			catch (Exception ex) 
			{
				Log.e("HttpFileTransfer","Exception in fileUploadRequestHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			}
			finally 
			{
				if (connection != null) 
				{
					connection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Same gate as uploadFromPath: a null path uploads without a file part, a path must be an
		 * existing regular file, and anything else gives -1.
		 */
		private int uploadFileWithPath(String serverUri, String username, String md5, String nonce, String targetUser, String targetGroup, String sourceFilePath)
		{
			try 
			{
				if(sourceFilePath == null)
				{
					return uploadFileRequest(serverUri, username, md5, nonce, targetUser, targetGroup, null);
				}
				else
				{
					Log.i("HttpFileTransfer","File path " + sourceFilePath);

					File sourceFile = new File(sourceFilePath);
					if (sourceFile.isFile()) 
					{
						/**
						 * If local file exists
						 */
						if(sourceFile.exists())
						{
							Log.i("HttpFileTransfer","upload file HttpURLConnection "+ serverUri +" "+ username +" "+ targetUser +" "+
									targetGroup + " Md5: ****" + "  sourceFile: "+ sourceFile.getAbsolutePath() + " Nonce: " + nonce);
							return uploadFileRequest(serverUri, username, md5, nonce, targetUser, targetGroup, sourceFile.getAbsolutePath());
						}
					} 
					else 
					{
						Log.e("HttpFileTransfer","Source File not exist :" + sourceFilePath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
	}
	
	/**
	 * Marker interface; FileUploadTask uses it only to hold a DialerService.
	 */
	public interface FileUploadListener
	{
		
	}

	/**
	 * Starts a FileDownloadTask for serverFileName on the UploadDownloadFile endpoint. fileName is
	 * only passed back to the service callback, and notify becomes its showNotification flag.
	 */
	public final void startFileDownload(String ownerUsername, String userPassword, String serverFileName, File destinationFile, String fileName, boolean notify, DialerService mContext)
	{
		Log.i("HttpFileTransfer", "uploadDownloadFileDownload ++");

		new FileDownloadTask(mContext, destinationFile, fileName, notify).execute(SIPProvider.getStunInfo().fileServerUrl + "app/UploadDownloadFile.do", ownerUsername, userPassword, serverFileName);

		Log.i("HttpFileTransfer", "uploadDownloadFileDownload --");
	}

	
	/**
	 * Downloads a chat file into downloadFile with the same nonce, MD5 and body-sniffing steps as
	 * ImageDownloadTask, but reports to DialerService instead of updating a view.
	 */
	private final class FileDownloadTask extends AsyncTask<String, Void, Integer> {

		private File downloadFile;
		private FileDownloadListener callback;
		boolean showNotification; 
		String fileName;

		FileDownloadTask(DialerService callback, File downFile, String fileName, boolean showNotification)
		{
			super();
			this.downloadFile = downFile;
			this.callback = callback;
			this.showNotification = showNotification;
			this.fileName = fileName;

			try 
			{
				// Creates the destination file on the calling thread before the task starts; an
				// existing file is left as it is, and an IOException is only logged. downFile must
				// not be null, since only IOException is caught here.
				downFile.createNewFile();
				Log.i("HttpFileTransfer","downLoadedFile created successfully");

			} catch (IOException e) {
				Log.i("HttpFileTransfer","downLoadedFile creation error !!!");
				e.printStackTrace();
			}
		}

		@Override
		protected final Integer doInBackground(String... inputStuff) {
			int result = -1;

			try 
			{
				String serverUri = inputStuff[0];
				String ownerUsername = inputStuff[1];
				String userPassword = inputStuff[2];
				String fileNme = inputStuff[3];
				
				// The server file name is not checked and is sent exactly as given.
				if(serverUri == null || ownerUsername == null || userPassword == null)
				{
					Log.i("HttpFileTransfer","Image downloader params not properly set"+ "\nSever uri "+serverUri + "\nUser "+ownerUsername + "\nPass "+ (userPassword != null ? "****" : null));
					return result;
				}

				NonceResponse nonceModel = fetchNonceByHash(serverUri, ownerUsername, null);

				String nonce = nonceModel.value;
				if(nonce != null)
				{
					Log.i("HttpFileTransfer","Nonce was properly received");

					String md5 = computeMd5(nonce, ownerUsername, userPassword);

					result = downloadFileRequest(serverUri, ownerUsername, md5, nonce, fileNme, downloadFile);

					Log.i("HttpFileTransfer", "response code = "+ result);

				}
				else
				{
					Log.i("HttpFileTransfer","Nonce was not properly received");
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.e("HttpFileTransfer","Exception inside do in background "+ e.toString());
			}
			return result;
		}

		/**
		 * Code 0 reports success and sends the message intent without extras, and -1 reports
		 * failure. Any other server status triggers no callback, so the service hears nothing for
		 * that download.
		 */
		@Override
		protected final void onPostExecute(Integer result) {
			super.onPostExecute(result);
			int statusCode = result.intValue();
			if (statusCode == 0) 
			{
				Log.i("HttpFileTransfer", "File download complete");	
				((DialerService) callback).onFileDownloadFinished(fileName, Boolean.TRUE, showNotification); 
				Intent notificationIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
				localBroadcaster.sendBroadcast(notificationIntent);
			}
			else if (statusCode == -1) 
			{
				Log.i("HttpFileTransfer","Image download failed");
				((DialerService) callback).onFileDownloadFinished(fileName, Boolean.FALSE, showNotification); 
			}
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Posts requestType download with user, nonce, MD5 password and filename through the
		 * Apache HttpClient. The full body is buffered and logged. It is returned as a status when
		 * it parses as key=value pairs; otherwise it is written over destinationFile and 0 is
		 * returned.
		 */
		private int downloadFileRequest(String serverUri, String username, String md5, String nonce, String fileName, File destinationFile)
		{
			Log.i("HttpFileTransfer", "*******Inside download file*******");

			StringBuilder logBuilder = new StringBuilder();
			logBuilder.append("download file HttpURLConnection ");
			logBuilder.append(serverUri);
			logBuilder.append(" ");
			logBuilder.append(username);
			logBuilder.append(" Md5: ");
			logBuilder.append("****").append("  fileName: ").append(fileName).append(" Nonce: ");
			Log.i("HttpFileTransfer", logBuilder.append(nonce).toString());

			HttpResponse response = null;
			try 
			{
				HttpClient httpclient = new DefaultHttpClient();

				HttpPost httpmethod = new HttpPost(serverUri);

				MultipartEntity buildnonce = new MultipartEntity();
				buildnonce.addPart("requestType", new entity.StringBody("download"));
				buildnonce.addPart("user", new entity.StringBody(username));
				buildnonce.addPart("nonce", new entity.StringBody(nonce));
				buildnonce.addPart("password", new entity.StringBody(md5));
				buildnonce.addPart("filename", new entity.StringBody(fileName));

				httpmethod.setEntity(buildnonce);

				response = httpclient.execute(httpmethod);

			}
			catch (Exception e) 
			{
				Log.i("HttpFileTransfer","Exeption during httpExecute "+e);
			}
			HttpEntity entity = response.getEntity();

			if (entity == null) 
			{
				Log.i("HttpFileTransfer","responseEntity is null");
			} 
			else 
			{	Log.i("HttpFileTransfer","responseEntity not null");
				try 
				{
					byte[] imageData;
					imageData = EntityUtils.toByteArray(entity);
					String responseBody = new String(imageData);

					Log.i("HttpFileTransfer","responseBody = "+ responseBody);

					String[] parsedResponse = parseServerResponse(responseBody.trim());

					if(parsedResponse != null)
					{
						return Integer.parseInt(parsedResponse[0]);
					}
					else
					{
						Log.i("HttpFileTransfer","Write image data");
						FileOutputStream output = new FileOutputStream(destinationFile);
						output.write(imageData);
						output.close();
						return 0;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return -1; //No internet connection/Server not reachable
		}
	}
	
	/**
	 * Marker interface held by FileDownloadTask; only a DialerService is ever stored in it.
	 */
	public interface FileDownloadListener
	{
		
	}
}
