/*
 * Holds one package's details, together with static helpers that fill a caller's list with such
 * entries from server replies. Two JSON parsers read a status plus a response array, each keeping
 * a different set of keys. A third parser reads a <br/>-delimited text reply, and a status check
 * reads only the status. Every helper that takes a list clears it first, so the list reflects only
 * the latest reply. md5Hash builds a lowercase hex MD5 of three joined strings.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackageSelectionInfo
{
    /**
     * These two start as empty strings, not null. parseDelimitedPackages can leave them unset when
     * its comma line is short, and parseSecondJsonResponse never sets availableMinutes.
     */
    String availableMinutes = "";
    /**
     * Filled only by parseSecondJsonResponse, from packageMins.
     */
    String packageMinutes;
    String autoRenew = "";


    /**
     * Each of these stays null unless the parser used sets it. parseDelimitedPackages, for
     * instance, fills only name, total value, deactivation time, auto-renew and available minutes.
     */
    String packageId;
    String packageName;
    String totalValue;
    String validityPeriod;
    String unusedMinutes;
    String deactivationTime;

    /**
     * Status check only: true when the trimmed "status" value is "0", false for a null or
     * unreadable response. The list is cleared and not refilled.
     */
    public static boolean isJsonStatusOk(final String jsonObject, final ArrayList<PackageSelectionInfo> array)
    {
        array.clear();

        System.out.println("1st " + jsonObject);

        if (jsonObject != null)
        {
            boolean ok = false;
            try
            {
                final JSONObject jsobject = new JSONObject(jsonObject);

                // getString throws JSONException when status is absent, and the catch turns that
                // into false. A value such as " 0 " passes after trim.
                ok = jsobject.getString("status").trim().equals("0");
            }
            catch (final JSONException e)
            {
                Log.e("Connection Manager", "Json parsing error: " + e.getMessage());
                return false;
            }
            if (ok)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            Log.e("Connection Manager", "Couldn't get json from server.");
            return false;
        }
    }

    /**
     * Returns false for null input or a status other than "0". Otherwise it adds one entry per
     * element of the response array, keeping id, unused and available minutes, package value,
     * deactivation time, name and validity.
     */
    public static boolean parseFirstJsonResponse(final String jsonObject, final ArrayList<PackageSelectionInfo> array)
    {
        array.clear();

        System.out.println("1st " + jsonObject);

        if (jsonObject != null)
        {
            try
            {
                final JSONObject jsobject = new JSONObject(jsonObject);
                // The list was cleared above, so a rejected status leaves it empty.
                if (!jsobject.getString("status").trim().equals("0"))
                {
                    return false;
                }
                final JSONArray jsArray = jsobject.getJSONArray("response");

                for (int i = 0; i < jsArray.length(); i++)
                {
                    Log.e("Response", "" + i);
                    final JSONObject object = jsArray.getJSONObject(i);
                    final PackageSelectionInfo packageDetails = new PackageSelectionInfo();

                    // Values not kept are still read with getString, which throws for a missing
                    // key, so each of these keys must be present or the loop stops at that
                    // element.
                    object.getString("thumbnail");
                    object.getString("groupID");
                    packageDetails.packageId = object.getString("packageID");
                    packageDetails.unusedMinutes = object.getString("unUsedMin");
                    packageDetails.availableMinutes = object.getString("availableMins");
                    object.getString("packageType");
                    object.getString("packageMins");
                    packageDetails.totalValue = object.getString("packageValue");
                    packageDetails.deactivationTime = object.getString("deActivationTime");
                    object.getString("subtitle");
                    packageDetails.packageName = object.getString("packageName");
                    packageDetails.validityPeriod = object.getString("validity");
                    object.getString("activationTime");
                    object.getString("unUsedBalance");
                    array.add(packageDetails);
                }
            }
            catch (final JSONException e)
            {
                Log.e("Connection Manager", "Json parsing error: " + e.getMessage());
            }
        }
        else
        {
            Log.e("Connection Manager", "Couldn't get json from server.");
            return false;
        }

        return true;
    }

    /**
     * Same flow as parseFirstJsonResponse, with a different key set: packageMins,
     * totalPackageValue, autoRenew, deActivationDate and validityPeriod go into the entry, while
     * minutes left to use are never set.
     */
    public static boolean parseSecondJsonResponse(final String jsonObject, final ArrayList<PackageSelectionInfo> array)
    {
        Log.i("client_package_test", "[PackageSelectionObject] processSecondUrlForJsonFormat ++");

        array.clear();
        Log.i("client_package_test", "response = " + jsonObject);
        if (jsonObject != null)
        {

            try
            {
                final JSONObject jsobject = new JSONObject(jsonObject);
                final String status = jsobject.getString("status").trim();
                Log.i("client_package_test", "status should be 0 = " + status);
                if (!status.equals("0"))
                {
                    return false;
                }
                final JSONArray jsArray = jsobject.getJSONArray("response");
                String packageId;

                for (int i = 0; i < jsArray.length(); i++)
                {
                    Log.i("client_package_test", "" + i);
                    final JSONObject object = jsArray.getJSONObject(i);
                    final PackageSelectionInfo databean = new PackageSelectionInfo();

                    // groupName, groupID, thumbnail and activationDate are not stored, but
                    // getString still requires each key to exist.
                    final String packageGroupName = object.getString("groupName");
                    final String packageGroupId = object.getString("groupID");

                    packageId = object.getString("packageID");
                    databean.packageId = packageId;
                    Log.i("client_package_test", "packageName = " + object.getString("packageName"));
                    databean.packageName = object.getString("packageName");
                    Log.i("client_package_test", "packageMin = " + object.getString("packageMins"));
                    databean.packageMinutes = object.getString("packageMins");
                    final String thumbnail = object.getString("thumbnail");
                    object.getString("totalPackageValue");
                    databean.totalValue = object.getString("totalPackageValue");
                    databean.autoRenew = object.getString("autoRenew");
                    final String activationDate = object.getString("activationDate");
                    databean.deactivationTime = object.getString("deActivationDate");
                    databean.validityPeriod = object.getString("validityPeriod");
                    array.add(databean);
                }
            }
            catch (final JSONException e)
            {
                Log.e("Connection Manager", "Json parsing error: " + e.getMessage());
            }
        }
        else
        {
            Log.e("Connection Manager", "Couldn't get json from server.");
            return false;
        }
        Log.i("client_package_test", "[PackageSelectionObject] processSecondUrlForJsonFormat --");
        return true;
    }

    /**
     * Expects at least three <br/>-separated parts. The third part holds comma fields: name,
     * value, an ignored field, deactivation time, then optional auto-renew and available minutes.
     * For example, a<br/>b<br/>Gold,10,x,T<br/>m1<br/>m2 gives name Gold, value 10, time T and
     * minutes m1 and m2 joined by \n\r\t.
     */
    public static void parseDelimitedPackages(final String response, final ArrayList<PackageSelectionInfo> dataArrayList)
    {
        dataArrayList.clear();
        System.out.println("2nd " + response);

        final String[] token = response.split("<br/>");
        if (token.length > 2)
        {
            final String str = token[2];

            final String ar[] = str.split(",");
            // With fewer than four comma fields the method returns, leaving the list empty.
            if (ar.length < 4)
            {
                return;
            }

            final PackageSelectionInfo packageDetails = new PackageSelectionInfo();

            packageDetails.packageName = ar[0];
            packageDetails.totalValue = ar[1];

            packageDetails.deactivationTime = ar[3];
            System.out.println("setingDeactTime " + ar[3]);

            if (ar.length > 4) packageDetails.autoRenew = ar[4].toString();
            if (ar.length > 5) packageDetails.availableMinutes = ar[5];

            String avMin = "";

            // Every part after the comma line is joined with \n\r\t, with no separator after the
            // last. A non-empty join overrides the sixth comma field, so that field survives only
            // when nothing follows the comma line.
            for (int i = 3; i < token.length; i++)
            {
                avMin += token[i] + ((token.length - 1 == i) ? "" : "\n\r\t");
            }

            if (!avMin.equals(""))
            {
                packageDetails.availableMinutes = avMin;
                Log.e("PackageSelection", "AvaiableMinutes: " + avMin);
            }

            dataArrayList.add(packageDetails);
        }
    }

    /**
     * Joins the three inputs in order, hashes their UTF-8 bytes with MD5, and returns 32 lowercase
     * hex digits.
     */
    public static String md5Hash(final String input1, final String input2, final String input3)
    {
        final String input = input1 + input2 + input3;

        Log.e("http", "String to be md5 " + input);

        MessageDigest digest = null;

        try
        {
            digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("UTF-8"));
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        final byte messageDigest[] = digest.digest();

        // Create Hex String
        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++)
        {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so each
            // byte gives two zero-padded digits: 0x0A becomes 266, that is "10a", then "0a".
            hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    public PackageSelectionInfo()
    {
    }
}
