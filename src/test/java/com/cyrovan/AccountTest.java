/*
 * Exercises the ShopWareConnection account calls against the test shop server. Login stores
 * username, password, token and an expiry in the SHOP_WARE preferences, and it writes the device's
 * Android id into the customer's custom_customer_macadress field. A wrong password, or an address
 * already bound to another device, rejects with a fixed code. validate, logout and
 * registerNewDevice depend on the stored token, and forgotPassword depends on the shop knowing the
 * e-mail.
 */
package com.cyrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.gson.JsonObject;

import host.HostPromise;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class AccountTest extends HostTest {
    private String deviceAddress() {
        // This is the Android id that ReactHost puts in secure settings for each host, so it is
        // the address login should bind.
        return Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String boundAddress() {
        // Gives null when the customer has no such custom field, which is how a released binding
        // shows up.
        JsonObject customFields = shop.customer("anna@example.org").getAsJsonObject("customFields");
        return customFields.has("custom_customer_macadress") ? customFields.get("custom_customer_macadress").getAsString() : null;
    }

    @Test
    public void loginSavesCredentialsTokenAndExpiryAndBindsDevice() throws Exception {
        HostPromise promise = login();

        assertEquals(true, promise.value);
        assertEquals("anna@example.org", prefs.getString("USERNAME", ""));
        assertEquals("secret", prefs.getString("PASSWORD", ""));
        assertFalse(prefs.getString("TOKEN", "").isEmpty());
        // EXPIRE holds hours since the epoch. The delta of 1 lets the hour roll over between login
        // and this line: login stores N+72, a later reading gives N+1, and the expected N+73 still
        // lies within 1.
        long hours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
        assertEquals(hours + 72, prefs.getLong("EXPIRE", 0), 1);
        assertEquals(deviceAddress(), boundAddress());
    }

    @Test
    public void loginRejectsWrongPasswordAndAccountOfAnotherDevice() throws Exception {
        HostPromise wrong = shopWare("login", "anna@example.org", "wrong");
        assertTrue(wrong.rejected);
        assertEquals("1653387315", wrong.code);
        assertEquals("Benutzername oder Password falsch", message(wrong));
        assertTrue(prefs.getString("TOKEN", "").isEmpty());

        // Binding a different address before login stands for an account already claimed by
        // another device.
        shop.customer("anna@example.org").getAsJsonObject("customFields").addProperty("custom_customer_macadress", "0f0e0d0c0b0a0908");
        HostPromise otherDevice = login();
        assertTrue(otherDevice.rejected);
        assertEquals("1666870476", otherDevice.code);
        assertEquals("address already bound to another device/app", message(otherDevice));
        // The rejected login leaves the other device's binding in place.
        assertEquals("0f0e0d0c0b0a0908", boundAddress());
    }

    @Test
    public void validateResolvesStoredLoginAndRejectsWithoutToken() throws Exception {
        HostPromise noToken = shopWare("validate");
        assertTrue(noToken.rejected);
        // Without a token, validate rejects with the same code as a login bound to another device.
        assertEquals("1666870476", noToken.code);

        login();
        JSONObject stored = new JSONObject((String) shopWare("validate").value);
        assertEquals("anna@example.org", stored.getString("username"));
        assertEquals("secret", stored.getString("password"));
        assertTrue(stored.getBoolean("isValid"));
    }

    @Test
    public void logoutEndsTheShopSessionAndRemovesToken() throws Exception {
        login();
        assertEquals(true, shopWare("logout").value);

        // Logout drops the token and its expiry but keeps the username, so validate rejects
        // afterwards.
        assertFalse(prefs.contains("TOKEN"));
        assertFalse(prefs.contains("EXPIRE"));
        assertEquals("anna@example.org", prefs.getString("USERNAME", ""));
        assertTrue(shopWare("validate").rejected);
    }

    @Test
    public void forgotPasswordForKnownAndUnknownEmail() throws Exception {
        assertEquals(true, shopWare("forgotPassword", "anna@example.org").value);

        HostPromise unknown = shopWare("forgotPassword", "nobody@example.org");
        assertTrue(unknown.rejected);
        assertEquals("1654839229", unknown.code);
        assertEquals("Passwort Reset fehlgeschlagen", message(unknown));
    }

    @Test
    public void registerNewDeviceReleasesTheBinding() throws Exception {
        login();
        assertEquals(true, shopWare("registerNewDevice").value);
        assertEquals(null, boundAddress());

        // commit writes synchronously, so the next call already sees no token.
        prefs.edit().remove("TOKEN").commit();
        HostPromise noToken = shopWare("registerNewDevice");
        assertTrue(noToken.rejected);
        assertEquals("1666870489", noToken.code);
    }
}
