package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stub server's cross-call rules, driven over HTTP as the app drives them. */
public class StubServerTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void reseed() {
        server.reset();
    }

    @Test
    public void initAnswersEachOwnerCase() throws Exception {
        assertTrue(get("/api2/all_gym/1").contains("\"status\":\"HAS_MANY_GYMS\""));
        assertTrue(get("/api2/all_gym/2").contains("\"status\":\"HAS_EXACTLY_A_GYM\""));
        assertTrue(get("/api2/gym/4").contains("\"android_enabled\":0"));
        assertTrue(get("/api2/all_gym/4").contains("\"status\":\"NO_GYMS_AVAILABLE\""));
        assertTrue(get("/api2/all_gym/5").contains("\"status\":\"API_USER_DISABLED\""));
        assertTrue(get("/api2/all_gym/99").startsWith("{\"message\""));
    }

    @Test
    public void perkvilleCredentialsDecryptWithTheAppKey() throws Exception {
        String user = find(get("/api2/gym/1"), "\"perkville_username\":\"([^\"]+)\"");
        byte[] raw = Base64.getDecoder().decode(user);
        byte[] key = MessageDigest.getInstance("SHA-256").digest("YOUR_CRYPT_KEY_HERE".getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(Arrays.copyOf(raw, 16)));
        assertEquals("pkv_api_user", new String(c.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8));
    }

    @Test
    public void pushMessagesPageAndMarkRead() throws Exception {
        assertTrue(get("/api2/getAndroidMessages?gym_id=1&device_id=d1&page=2").contains("\"total\":23"));
        post("/gcm/readMessage", "device_id=d1&message_id=1");
        assertTrue(get("/api2/getAndroidMessages?gym_id=1&device_id=d1&page=0").matches(".*\"id\":1,[^}]*\"read\":1.*"));
        server.addPushMessage(1, null, "New", "Hello");
        assertTrue(get("/api2/getAndroidMessages?gym_id=1&device_id=d1&page=0").contains("\"total\":24"));
    }

    @Test
    public void bookingNeedsAPaymentUntilAServiceIsBought() throws Exception {
        String classId = server.select("SELECT MIN(id) AS id FROM classes WHERE class_schedule_id = 2 AND start_dt > DATEADD(DAY, 2, LOCALTIMESTAMP)")
                .get(0).get("id").toString();
        String book = "<ClientIDs><string>100004</string></ClientIDs><ClassIDs><int>" + classId + "</int></ClassIDs><Waitlist>false</Waitlist>"
                + "<SendEmail>false</SendEmail><Test>false</Test><RequirePayment>true</RequirePayment>";
        assertTrue(soap("Class", "AddClientsToClasses", book).contains("ClientID 100004 has no available payments for ClassID " + classId));
        String cart = "<ClientID>100004</ClientID><Test>false</Test><CartItems><CartItem><Quantity>1</Quantity><Item xsi:type=\"Service\">"
                + "<ID>1001</ID></Item></CartItem></CartItems><Payments><PaymentInfo xsi:type=\"CreditCardInfo\"><CreditCardNumber>4111111111111111"
                + "</CreditCardNumber><Amount>%s</Amount><ExpMonth>12</ExpMonth><ExpYear>2099</ExpYear></PaymentInfo></Payments><InStore>false</InStore>";
        String wrong = soap("Sale", "CheckoutShoppingCart", String.format(cart, "19.58"));
        assertEquals("19.57", find(wrong, "<GrandTotal>([^<]+)</GrandTotal>"));
        assertTrue(soap("Sale", "CheckoutShoppingCart", String.format(cart, "19.57")).contains("<Status>Success</Status>"));
        assertTrue(soap("Class", "AddClientsToClasses", book).contains("<Status>Success</Status>"));
        String schedule = soap("Client", "GetClientSchedule", "<ClientID>100004</ClientID><StartDate>2000-01-01T00:00:00</StartDate>"
                + "<EndDate>2100-01-01T00:00:00</EndDate>");
        assertTrue(schedule.contains("<ClassID>" + classId + "</ClassID>"));
        assertTrue(soap("Client", "GetClientPurchases", "<ClientID>100004</ClientID><StartDate>2000-01-01T00:00:00</StartDate>"
                + "<EndDate>2100-01-01T00:00:00</EndDate>").contains("<Description>Single Class</Description>"));
    }

    @Test
    public void loginByUsernameOrEmailAndPasswordReset() throws Exception {
        assertTrue(soap("Client", "ValidateLogin", "<Username>JANE@example.com</Username><Password>secret1</Password>").contains("<ID>100001</ID>"));
        assertTrue(soap("Client", "ValidateLogin", "<Username>ivan</Username><Password>secret2</Password>").contains("<Inactive>true</Inactive>"));
        assertTrue(soap("Client", "SendUserNewPassword", "<UserEmail>jane@example.com</UserEmail>").contains("<Status>Success</Status>"));
        assertTrue(soap("Client", "ValidateLogin", "<Username>jane</Username><Password>secret1</Password>").contains("<Status>FailedAction</Status>"));
    }

    @Test
    public void redeemingLowersTheBalanceAndAddsAVoucher() throws Exception {
        HttpURLConnection anon = (HttpURLConnection) new URL(server.baseUrl() + "/pkv/v1/business/7001/perk.json").openConnection();
        assertEquals(401, anon.getResponseCode());
        assertEquals("Basic realm=\"perkville\"", anon.getHeaderField("WWW-Authenticate"));
        assertTrue(pkv("/connection.json", "email=jane@example.com&perk_id=6&location_id=10011").contains("NOT_ENOUGH_POINTS"));
        assertTrue(pkv("/connection.json", "email=jane@example.com&perk_id=3&location_id=10011").contains("\"success\":true"));
        assertTrue(pkv("/connection/jane@example.com.json", null).contains("\"balance\":220"));
        assertEquals(4, pkv("/connection/jane@example.com/voucher.json", null).split("voucher_code").length - 1);
    }

    // ---- HTTP helpers ----

    private static String soap(String service, String op, String fields) throws Exception {
        String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soap:Body><" + op + " xmlns=\"http://clients.mindbodyonline.com/api/0_5\"><Request><SourceCredentials><SourceName>FMAStubSource"
                + "</SourceName><Password>stub-source-pass</Password><SiteIDs><int>1001</int></SiteIDs></SourceCredentials><XMLDetail>Full</XMLDetail>"
                + fields + "</Request></" + op + "></soap:Body></soap:Envelope>";
        return send("/mbo/0_5/" + service + "Service.asmx", "text/xml; charset=utf-8", body, null);
    }

    private static String pkv(String path, String form) throws Exception {
        String auth = "Basic " + Base64.getEncoder().encodeToString("pkv_api_user:pkv_api_pass".getBytes(StandardCharsets.UTF_8));
        return send("/pkv/v1/business/7001" + path, form == null ? null : "application/x-www-form-urlencoded", form, auth);
    }

    private static String get(String path) throws Exception {
        return send(path, null, null, null);
    }

    private static String post(String path, String form) throws Exception {
        return send(path, "application/x-www-form-urlencoded", form, null);
    }

    private static String send(String path, String type, String body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        in.transferTo(bo);
        return bo.toString(StandardCharsets.UTF_8);
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }
}
