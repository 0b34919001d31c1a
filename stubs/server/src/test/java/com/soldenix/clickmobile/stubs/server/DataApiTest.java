/*
 * The server stand-in's data side, called over HTTP as the app calls it (paths, queries and
 * bodies as Network builds them), on the bundled tenant.json.
 */
package com.soldenix.clickmobile.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DataApiTest {

    private static final String EPOCH = "1970-01-01T00:00:00.00Z";

    private Server server;
    private final HttpClient http = HttpClient.newHttpClient();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void theSettingsOfTheEngineersOwnerComeWholeThenOnlyWhatChanged() throws Exception {
        String alice = signIn("alice@acme.example", "Alice#2024");
        List<Object> engineers = list(get(alice, "Objects/Engineer?$filter=LoginName%20eq%20%27alice@acme.example%27&$select=MobileWebClientSettings,Key"));
        Map<String, Object> engineer = Tenant.map(engineers.get(0));
        assertEquals(101L, engineer.get("Key"));
        String owner = (String) Tenant.map(engineer.get("MobileWebClientSettings")).get("@DisplayString");
        assertEquals("Acme Technicians", owner);

        String settings = "ObjectsEX/UserSetting?$LastRefreshTime=%s&$filter=Owner%%20eq%%20%%27Acme+Technicians%%27%%20and%%20"
                + "SubCategory%%20eq%%20%%27Native%%20Administrative%%20Settings%%27";
        Map<String, Object> all = Json.parseObject(get(alice, String.format(settings, EPOCH)));
        List<Object> rows = list(all.get("ListOfObject"));
        assertEquals(9, rows.size());
        Map<String, Object> general = Tenant.map(rows.get(0));
        assertEquals("#Mobile General Settings", general.get("Name"));
        assertTrue("Body is JSON text", Json.parseObject((String) general.get("Body")).containsKey("DictionariesSettings"));

        String since = (String) all.get("ServerLastRefreshTime");
        assertEquals(0, list(Json.parseObject(get(alice, String.format(settings, since))).get("ListOfObject")).size());
        Server.setProperty("UserSetting", 1006, "Name", "Asset");
        List<Object> changed = list(Json.parseObject(get(alice, String.format(settings, since))).get("ListOfObject"));
        assertEquals(1, changed.size());
        assertEquals(2L, Tenant.map(changed.get(0)).get("Revision"));
    }

    @Test
    public void theSchemaIsFilteredByPropertyName() throws Exception {
        String alice = signIn("alice@acme.example", "Alice#2024");
        List<Object> props = list(get(alice, "Schema/Collection/Task/properties/?$filter=PropertyName%20eq%20%27CallID%27%20or%20PropertyName%20eq%20%27Status%27"));
        assertEquals(2, props.size());
        Map<String, Object> status = Tenant.map(props.get(1));
        assertEquals("Key", status.get("PropertyType"));
        assertEquals("TaskStatus", Tenant.map(status.get("KeyTypeInfo")).get("RelationTo"));
        assertEquals(32L, Tenant.map(Tenant.map(props.get(0)).get("StringTypeInfo")).get("Length"));
    }

    @Test
    public void eachEngineerGetsHisListAndThenItsChanges() throws Exception {
        String alice = signIn("alice@acme.example", "Alice#2024");
        String frank = signIn("frank@acme.example", "Frank#2024");
        Map<String, Object> first = Json.parseObject(get(alice, "ObjectsFromLC/Task/?$LastRefreshTime=" + EPOCH));
        assertEquals(true, first.get("ReturnAllData"));
        assertEquals(List.of(601L, 602L, 603L, 604L, 605L, 611L, 612L), keys(first.get("ListOfObject")));
        Map<String, Object> t601 = Tenant.map(list(first.get("ListOfObject")).get(0));
        assertEquals(LocalDate.now(ZoneId.of("Europe/London")) + "T08:30:00", t601.get("AssignmentStart"));
        assertEquals("Assigned", Tenant.map(t601.get("Status")).get("@DisplayString"));
        assertEquals("", t601.get("CriticalReason"));   // every property is served, empty ones too
        assertEquals(List.of(609L), keys(Json.parseObject(get(frank, "ObjectsFromLC/Task/?$LastRefreshTime=" + EPOCH)).get("ListOfObject")));

        String since = (String) first.get("ServerLastRefreshTime");
        Server.setProperty("Task", 602, "Status", "203");
        Server.setProperty("Task", 604, "Engineer", "104");
        Server.deleteObject("Task", 611);
        Map<String, Object> delta = Json.parseObject(get(alice, "ObjectsFromLC/Task/?$LastRefreshTime=" + since + "&$Select%3DCallID%2C%20Status"));
        assertEquals(false, delta.get("ReturnAllData"));
        assertEquals(List.of(602L), keys(delta.get("ListOfObject")));
        assertEquals(List.of(604L, 611L), delta.get("ListOfDeleteKey"));
        assertEquals(List.of("@objectType", "Key", "CallID", "Status"), new ArrayList<>(Tenant.map(list(delta.get("ListOfObject")).get(0)).keySet()));
        assertEquals(List.of(604L), keys(Json.parseObject(get(frank, "ObjectsFromLC/Task/?$LastRefreshTime=" + since)).get("ListOfObject")));
    }

    @Test
    public void objectsAreCreatedUpdatedAndDeleted() throws Exception {
        String alice = signIn("alice@acme.example", "Alice#2024");
        Map<String, Object> created = Json.parseObject(send(alice, "POST", "Objects/Activity_SO",
                "{\"@objectType\":\"Activity_SO\",\"Type_SO\":801,\"StartTime_SO\":\"2026-01-05T09:00:00\",\"Engineer_SO\":101,\"Revision\":0}", 200));
        long key = (Long) created.get("Key");
        assertTrue("new keys come above the file's", key > 1103);
        assertEquals(1L, created.get("Revision"));
        assertEquals("Work", Tenant.map(created.get("Type_SO")).get("@DisplayString"));

        Map<String, Object> updated = Json.parseObject(send(alice, "POST", "Objects/Activity_SO",
                "{\"@objectType\":\"Activity_SO\",\"Key\":" + key + ",\"Comment_SO\":\"on site\"}", 200));
        assertEquals(2L, updated.get("Revision"));
        Map<String, Object> stale = Json.parseObject(send(alice, "POST", "Objects/Activity_SO",
                "{\"@objectType\":\"Activity_SO\",\"Key\":" + key + ",\"Revision\":1,\"Comment_SO\":\"late\"}", 400));
        assertEquals(5L, stale.get("InternalCode"));
        assertTrue(((String) stale.get("ExceptionMessage")).contains("changed by another process"));

        send(alice, "DELETE", "Objects/Activity_SO/" + key, null, 204);
        assertEquals("null", get(alice, "Objects/Activity_SO/" + key));
        assertNull(Server.object("Activity_SO", (int) key));
    }

    @Test
    public void multipleOperationsAnswerInOrderAndATransactionIsAllOrNothing() throws Exception {
        String alice = signIn("alice@acme.example", "Alice#2024");
        String ops = "{\"Operations\":[{\"Action\":\"Update\",\"Object\":{\"@objectType\":\"Task\",\"Key\":601,\"Notes\":\"done\"}},"
                + "{\"Action\":\"Update\",\"Object\":{\"@objectType\":\"Task\",\"Key\":9999,\"Notes\":\"x\"}},"
                + "{\"Action\":\"Create\",\"Object\":{\"@objectType\":\"Task\",\"CallID\":\"T-2000\",\"Engineer\":101}}],"
                + "\"OneTransaction\":%s,\"ContinueOnError\":true}";
        List<Object> rolledBack = list(Json.parseObject(send(alice, "POST", "Services/Integration/ServiceOptimization/ExecuteMultipleOperations",
                String.format(ops, "true"), 200)).get("Operations"));
        assertEquals(3, rolledBack.size());
        for (Object o : rolledBack) assertTrue(Tenant.map(o).containsKey("Error"));
        assertEquals("", Server.object("Task", 601).get("Notes"));

        List<Object> results = list(Json.parseObject(send(alice, "POST", "Services/Integration/ServiceOptimization/ExecuteMultipleOperations",
                String.format(ops, "false"), 200)).get("Operations"));
        assertEquals(2L, Tenant.map(Tenant.map(Tenant.map(results.get(0)).get("Object")).get("ObjectReference")).get("Revision"));
        assertEquals("Task 9999 does not exist", Tenant.map(Tenant.map(results.get(1)).get("Error")).get("ErrorDescription"));
        assertTrue(Tenant.map(Tenant.map(results.get(2)).get("Object")).containsKey("ObjectReference"));
        assertEquals("done", Server.object("Task", 601).get("Notes"));
    }

    @Test
    public void statusFlowsLogsMetricsAndTheTimeZoneChain() throws Exception {
        String alice = signIn("alice@acme.example", "Alice#2024");
        List<Object> flow = list(get(alice, "Services/AllowedStatusFlowTransitions?collectionName=Task&err=0&propertyName=Status"));
        Map<String, Object> fromOpen = Tenant.map(flow.get(0));
        assertEquals("AllowStatusChange", fromOpen.get("StatusTransitionType"));
        assertEquals(201L, Tenant.map(fromOpen.get("SourceStatus")).get("Key"));
        assertEquals(List.of(202L, 207L), keys(fromOpen.get("TargetStatuses")));

        assertEquals("2", send(alice, "POST", "services/CenterLog?", "[{\"Message\":\"a\"},{\"Message\":\"b\"}]", 200));
        assertEquals("1", send(alice, "POST", "services/CenterLog?Channel=METRIC", "[{\"Feature\":\"Sync\",\"Duration\":3}]", 200));
        assertEquals(2, Server.logs().size());
        assertEquals(1, Server.metrics().size());

        String field = (String) Tenant.map(list(get(alice, "Objects/Setting?$filter=Category+eq++%27Time%20Zones%27++and+SubCategory+eq++"
                + "%27Identifiers%27++and+Name+eq++%27EngineerTimeZone%27")).get(0)).get("Body");
        long key = (Long) Tenant.map(Json.parseObject(get(alice, "Objects/Engineer/101")).get(field)).get("Key");
        String zone = (String) Json.parseObject(get(alice, "Objects/" + field + "/" + key)).get("TimeZone");
        boolean found = false;
        for (Object z : list(Json.parseObject(get(alice, "/Services/TimeZones?getServerTimeZone=false")).get("TimeZones")))
            found |= zone.equals(Tenant.map(z).get("Name"));
        assertTrue(found);
    }

    @Test
    public void theOfficeCannotCreateWithSetProperty() {
        try {
            Server.setProperty("Task", 4242, "Notes", "x");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("does not exist"));
        }
        assertFalse(Server.objects("Task").isEmpty());
    }

    // ---- helpers ----

    private String base() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /** Signs in as the app does (password, no MFA) and returns the tokenId. */
    private String signIn(String user, String password) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base() + "/rest/internal/authenticateUserMFAV2"))
                .header("method", "Basic").header("realm", "cscloud").header("userName", user).header("password", password).build(),
                HttpResponse.BodyHandlers.ofString());
        for (String c : r.headers().allValues("Set-Cookie"))
            if (c.startsWith("tokenId=")) return c.substring(8, c.indexOf(';'));
        throw new AssertionError("no tokenId for " + user + ": " + r.statusCode() + " " + r.body());
    }

    private String get(String token, String api) throws Exception {
        return send(token, "GET", api, null, 200);
    }

    private String send(String token, String method, String api, String body, int status) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + "/SO/api/" + api.replace(" ", "%20")))
                .header("Cookie", "tokenId=" + token).header("Content-Type", "application/json; charset=utf-8");
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(method + " " + api + ": " + r.body(), status, r.statusCode());
        return r.body();
    }

    private static List<Object> list(Object o) {
        return o instanceof String ? Tenant.list(Json.parse((String) o)) : Tenant.list(o);
    }

    private static List<Object> keys(Object objects) {
        List<Object> keys = new ArrayList<>();
        for (Object o : list(objects)) keys.add(Tenant.map(o).get("Key"));
        return keys;
    }
}
