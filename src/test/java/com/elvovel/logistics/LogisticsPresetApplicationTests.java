/*
 * Integration tests that drive the logistics HTTP API end to end through MockMvc and check the
 * JSON that comes back. Every test begins by resetting the system to its seeded data, so tests can
 * rely on seeded ids such as CUS_GOLD, CR_3 and the ST_ stations and do not depend on each other's
 * order. The helpers build bodies with single quotes, send them, assert the status and parse the
 * reply, and `ready` chains the lifecycle calls that move a parcel to its delivery station. The
 * tests then follow parcels, waybills, couriers, claims, COD records, customers, the simulated
 * clock and the event stream through their status changes.
 */
package com.elvovel.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/** Each test starts from POST /system/reset, since main (which seeds the database) does not run here. */
@SpringBootTest
@AutoConfigureMockMvc
class LogisticsPresetApplicationTests {

    @Autowired MockMvc mvc;
    final ObjectMapper json = new ObjectMapper();

    /** Calls the API, checks the status code and answers the JSON body; ' in the body stands for ". */
    JsonNode call(String method, String url, String body, int status) throws Exception {
        // Every request, including GET, is sent with a JSON content type and a body; because each
        // single quote becomes a double quote, a test body can never carry a literal apostrophe.
        MockHttpServletResponse r = mvc.perform(request(HttpMethod.valueOf(method), url)
                .contentType(MediaType.APPLICATION_JSON).content(body.replace('\'', '"'))).andReturn().getResponse();
        String text = r.getContentAsString(StandardCharsets.UTF_8);
        // The response text is passed as the failure message, so a wrong status shows the server's
        // error body.
        assertEquals(status, r.getStatus(), text);
        return json.readTree(text);
    }
    JsonNode post(String url, String body) throws Exception { return call("POST", url, body, 200); }
    JsonNode get(String url) throws Exception { return call("GET", url, "", 200); }

    String create(String target, String extra) throws Exception {
        // Only `deliv_target` and the optional `extra` fragment vary; `extra` must begin with a
        // comma, as in ",'is_cod':true", because it is spliced just before the closing brace.
        return post("/parcels", "{'sender':'CUS_GOLD','receiver':'r','address':'a','deliv_target':'" + target + "'" + extra + "}").get("id").asText();
    }
    /** A parcel brought to its target station, ready for a courier. */
    String ready(String target, String extra) throws Exception {
        String pid = create(target, extra);
        // Each step must answer 200 or `post` fails, so a lifecycle change that rejects one of
        // these steps breaks every test built on `ready`; the flow test shows that after pickup
        // and sort, two advances put a ST_DELIV_A parcel at its target in status 待派送.
        for (String step : List.of("pickup", "sort", "advance", "advance")) post("/parcels/" + pid + "/" + step, "{}");
        return pid;
    }

    @BeforeEach
    void reset() throws Exception { post("/system/reset", ""); }

    @Test
    void healthAndClock() throws Exception {
        assertEquals("ok", get("/").get("status").asText());
        assertEquals(0, get("/system/clock").get("now").asInt());
    }

    @Test
    void createsListsAndGetsParcels() throws Exception {
        JsonNode p = post("/parcels", "{'sender':'CUS_GOLD','receiver':'bob','address':'  1  Main\\tSt '}");
        assertEquals("P_", p.get("id").asText().substring(0, 2));
        assertEquals("1 Main St", p.get("address").asText());
        assertEquals("待揽收", p.get("status").asText());
        // With no `deliv_target` and no `category` in the body, the parcel still gets ST_DELIV_A
        // and 普通.
        assertEquals("ST_DELIV_A", p.get("deliv_target").asText());
        assertEquals("普通", p.get("category").asText());
        call("POST", "/parcels", "{'sender':'CUS_GOLD','address':'a'}", 422);
        call("POST", "/parcels", "{'sender':'NOBODY','receiver':'r','address':'a'}", 404);
        call("POST", "/parcels", "{'sender':'CUS_GOLD','receiver':'r','address':'  '}", 400);
        call("POST", "/parcels", "{'sender':'CUS_GOLD','receiver':'r','address':'a','deliv_target':'ST_NONE'}", 404);
        assertEquals(1, get("/parcels").size());
        assertEquals("bob", get("/parcels/" + p.get("id").asText()).get("receiver").asText());
        call("GET", "/parcels/P_NONE", "", 404);
    }

    @Test
    void deliveryFlowSignsAndCollectsCod() throws Exception {
        String pid = create("ST_DELIV_A", ",'category':'易碎','is_cod':true,'cod_amount':30");
        JsonNode p = post("/parcels/" + pid + "/pickup", "{}");
        assertEquals("已揽收", p.get("status").asText());
        JsonNode wb = get("/waybills/" + p.get("waybill_id").asText());
        assertEquals("[\"ST_PICK\",\"ST_HUB\",\"ST_TRANS\",\"ST_DELIV_A\"]", wb.get("route_legs").toString());
        // At clock 0, a four-station route yields a promised time of 18.
        assertEquals(18, wb.get("promised_at").asInt());
        // The COD record already exists with status 待收款 once the parcel has been picked up.
        assertEquals("待收款", get("/cod").get(0).get("status").asText());
        assertEquals(1, get("/stations/ST_PICK").get("in_stock").asInt());

        // Zone C is refused for this parcel, while an empty body lets the server pick zone A for a
        // ST_DELIV_A target.
        call("POST", "/parcels/" + pid + "/sort", "{'zone':'C'}", 400);
        assertEquals("A", post("/parcels/" + pid + "/sort", "{}").get("zone").asText());
        assertEquals("运输中", post("/parcels/" + pid + "/advance", "{}").get("status").asText());
        p = post("/parcels/" + pid + "/advance", "{}");
        assertEquals("待派送", p.get("status").asText());
        assertEquals("ST_DELIV_A", p.get("current_station").asText());
        // A parcel already at its target station cannot advance further, so the call answers 400.
        call("POST", "/parcels/" + pid + "/advance", "{}", 400);

        String courier = post("/parcels/" + pid + "/assign-courier", "{}").get("courier_id").asText();
        assertEquals(1, get("/couriers/" + courier).get("active_count").asInt());
        assertEquals("派送中", post("/parcels/" + pid + "/deliver", "{}").get("status").asText());
        assertEquals("已签收", post("/parcels/" + pid + "/sign", "{}").get("status").asText());
        assertEquals("已完成", get("/waybills/" + p.get("waybill_id").asText()).get("status").asText());
        assertEquals("已收款", get("/cod").get(0).get("status").asText());
        assertEquals("空闲", get("/couriers/" + courier).get("status").asText());
        // Signing again is accepted with 200 and leaves the status unchanged.
        assertEquals("已签收", post("/parcels/" + pid + "/sign", "{}").get("status").asText());
    }

    @Test
    void assignPicksLeastLoadedCourier() throws Exception {
        String first = post("/parcels/" + ready("ST_DELIV_A", "") + "/assign-courier", "{}").get("courier_id").asText();
        String second = post("/parcels/" + ready("ST_DELIV_A", "") + "/assign-courier", "{}").get("courier_id").asText();
        // After the first assignment that courier holds one active parcel, so picking the
        // least-loaded courier must choose another; this relies on at least two free couriers
        // serving ST_DELIV_A in the seed.
        assertNotEquals(first, second);
    }

    @Test
    void rejectReturnsParcelAndClosesCod() throws Exception {
        String pid = ready("ST_DELIV_A", ",'is_cod':true,'cod_amount':30");
        post("/parcels/" + pid + "/assign-courier", "{}");
        // Rejection is accepted straight after assignment, without a deliver step, and it also
        // moves the waybill to 逆向退回 and the COD record to 已关闭.
        JsonNode p = post("/parcels/" + pid + "/reject", "{}");
        assertEquals("退回中", p.get("status").asText());
        assertEquals("逆向退回", get("/waybills/" + p.get("waybill_id").asText()).get("status").asText());
        assertEquals("已关闭", get("/cod").get(0).get("status").asText());
    }

    @Test
    void deliverFailRetriesThenReturnsAndFlagsCourier() throws Exception {
        String pid = ready("ST_DELIV_B", "");
        // The same parcel is assigned and failed three times; the first two failures send it back
        // to 待派送 and the third starts its return, while CR_3 stays 空闲 afterwards.
        for (String expected : List.of("待派送", "待派送", "退回中")) {
            assertEquals("CR_3", post("/parcels/" + pid + "/assign-courier", "{}").get("courier_id").asText());
            assertEquals(expected, post("/parcels/" + pid + "/deliver-fail", "{}").get("status").asText());
        }
        assertEquals("空闲", get("/couriers/CR_3").get("status").asText());
        String other = ready("ST_DELIV_B", "");
        post("/parcels/" + other + "/assign-courier", "{}");
        post("/parcels/" + other + "/deliver-fail", "{}");
        // The fourth failure, on a different parcel, is what flags CR_3 for review, so failures
        // are counted for the courier across parcels rather than per parcel.
        assertEquals("异常审查", get("/couriers/CR_3").get("status").asText());
    }

    @Test
    void damageReportFreezesWaybillAndTickAssessesOldClaims() throws Exception {
        String pid = create("ST_DELIV_A", ",'declared_value':200");
        String wid = post("/parcels/" + pid + "/pickup", "{}").get("waybill_id").asText();
        call("POST", "/parcels/" + pid + "/report-damage", "{'degree':'碎了'}", 400);
        JsonNode claim = post("/parcels/" + pid + "/report-damage", "{'degree':'轻微破损'}");
        assertEquals("已受理", claim.get("status").asText());
        assertEquals("理赔冻结", get("/waybills/" + wid).get("status").asText());
        assertEquals(1, get("/parcels/" + pid).get("damage_reported").asInt());
        // After 47 steps the claim is still 已受理; one more step, 48 in all, lets the tick assess
        // it.
        post("/system/clock/tick", "{'steps':47}");
        assertEquals("已受理", get("/claims/" + claim.get("id").asText()).get("status").asText());
        post("/system/clock/tick", "{}");
        claim = get("/claims/" + claim.get("id").asText());
        assertEquals("定损中", claim.get("status").asText());
        // Expected amount 60 is 30% of the declared value 200 for 轻微破损, whereas
        // claimsAssessPayAndReject expects 54, which is 60% of 90, for 严重破损.
        assertEquals(60, claim.get("amount").asInt());
    }

    @Test
    void waybillsListGetFreezeAndSettle() throws Exception {
        String wid = post("/parcels/" + create("ST_DELIV_A", "") + "/pickup", "{'waybill_no':'W_1'}").get("waybill_id").asText();
        assertEquals("W_1", get("/waybills").get(0).get("id").asText());
        assertEquals("ST_PICK", get("/waybills/" + wid + "/route").get("route_legs").get(0).asText());
        call("GET", "/waybills/W_NONE", "", 404);
        call("GET", "/waybills/W_NONE/route", "", 404);
        post("/waybills/" + wid + "/freeze", "{}");
        assertEquals("理赔冻结", get("/waybills/" + wid).get("status").asText());
        post("/waybills/" + wid + "/settle", "{}");
        assertEquals("已结算", get("/waybills/" + wid).get("status").asText());
    }

    @Test
    void stationsCreateListToggleAndHoldParcels() throws Exception {
        assertEquals("正常", post("/stations", "{'id':'ST_X','name':'x','capacity':5}").get("status").asText());
        // Six stations after adding one means the seed holds five.
        assertEquals(6, get("/stations").size());
        call("GET", "/stations/ST_NONE", "", 404);
        post("/stations/ST_X/disable", "{}");
        assertEquals("停用", get("/stations/ST_X").get("status").asText());
        post("/stations/ST_X/enable", "{}");
        assertEquals("正常", get("/stations/ST_X").get("status").asText());
        post("/stations/ST_X/disable", "{}");
        // `clear-warning` also returns a disabled station to 正常, as the next assertion checks.
        post("/stations/ST_X/clear-warning", "{}");
        assertEquals("正常", get("/stations/ST_X").get("status").asText());
        String pid = create("ST_DELIV_A", "");
        post("/parcels/" + pid + "/pickup", "{}");
        assertEquals(pid, get("/stations/ST_PICK/parcels").get(0).get("id").asText());
    }

    @Test
    void couriersAreApprovedSuspendedAndFilledToQuota() throws Exception {
        assertEquals("待审核", post("/couriers", "{'id':'CR_X','station_id':'ST_DELIV_B','daily_quota':1}").get("status").asText());
        // Four couriers after adding CR_X means the seed holds three.
        assertEquals(4, get("/couriers").size());
        call("GET", "/couriers/CR_NONE", "", 404);
        post("/couriers/CR_X/approve", "{}");
        assertEquals("空闲", get("/couriers/CR_X").get("status").asText());
        post("/couriers/CR_3/suspend", "{}");
        assertEquals("异常审查", get("/couriers/CR_3").get("status").asText());
        // With CR_3 suspended, the approved CR_X gets the ST_DELIV_B parcel, and its quota of 1
        // makes it 已满载 at once.
        assertEquals("CR_X", post("/parcels/" + ready("ST_DELIV_B", "") + "/assign-courier", "{}").get("courier_id").asText());
        assertEquals("已满载", get("/couriers/CR_X").get("status").asText());
        String pid = ready("ST_DELIV_A", "");
        String held = post("/parcels/" + pid + "/assign-courier", "{}").get("courier_id").asText();
        post("/couriers/" + held + "/suspend", "{}");
        // Signing while the assigned courier is suspended keeps the courier in 异常审查 instead of
        // returning it to 空闲.
        post("/parcels/" + pid + "/sign", "{}");
        assertEquals("异常审查", get("/couriers/" + held).get("status").asText());
    }

    @Test
    void claimsAssessPayAndReject() throws Exception {
        String pid = create("ST_DELIV_A", ",'declared_value':90");
        post("/parcels/" + pid + "/pickup", "{}");
        String paid = post("/parcels/" + pid + "/report-damage", "{'degree':'严重破损'}").get("id").asText();
        // A second claim on the same parcel is accepted while the first is still open.
        String rejected = post("/parcels/" + pid + "/report-damage", "{'degree':'全损'}").get("id").asText();
        assertEquals(2, get("/claims").size());
        call("GET", "/claims/CL_NONE", "", 404);
        // Paying is refused with 400 until the claim has been assessed.
        call("POST", "/claims/" + paid + "/pay", "{}", 400);
        JsonNode assessed = post("/claims/" + paid + "/assess", "{}");
        assertEquals("定损中", assessed.get("status").asText());
        assertEquals(54, assessed.get("amount").asInt());
        post("/claims/" + paid + "/pay", "{}");
        assertEquals("已赔付", get("/claims/" + paid).get("status").asText());
        // Paying a claim also closes the parcel with status 已理赔关闭.
        assertEquals("已理赔关闭", get("/parcels/" + pid).get("status").asText());
        post("/claims/" + rejected + "/reject", "{}");
        assertEquals("已驳回", get("/claims/" + rejected).get("status").asText());
    }

    @Test
    void codReconcilesAndSettlesToSender() throws Exception {
        String pid = ready("ST_DELIV_A", ",'is_cod':true,'cod_amount':30");
        String cod = get("/cod").get(0).get("id").asText();
        call("GET", "/cod/COD_NONE", "", 404);
        call("POST", "/cod/" + cod + "/settle", "{}", 400);
        post("/parcels/" + pid + "/assign-courier", "{}");
        post("/parcels/" + pid + "/sign", "{}");
        post("/cod/" + cod + "/reconcile", "{}");
        assertEquals("对账中", get("/cod/" + cod).get("status").asText());
        post("/cod/" + cod + "/settle", "{}");
        assertEquals("已回款", get("/cod/" + cod).get("status").asText());
        call("POST", "/cod/" + cod + "/settle", "{}", 400);
        // The sender's balance of 30 equals the single COD amount settled in this test.
        assertEquals(30, get("/customers/CUS_GOLD").get("cod_balance").asInt());
    }

    @Test
    void customersAdjustCreditAndRestrictSending() throws Exception {
        assertEquals("银", post("/customers", "{'id':'CUS_X','credit_level':'银'}").get("credit_level").asText());
        assertEquals(4, get("/customers").size());
        call("GET", "/customers/CUS_NONE", "", 404);
        call("POST", "/customers/CUS_X/adjust-credit", "{'credit_level':'钻石'}", 400);
        call("POST", "/customers/CUS_X/adjust-credit", "{'status':'失踪'}", 400);
        // Both fields change in one call; the 受限 status is what makes the later create from CUS_X
        // answer 403.
        post("/customers/CUS_X/adjust-credit", "{'credit_level':'金','status':'受限'}");
        assertEquals("金", get("/customers/CUS_X").get("credit_level").asText());
        call("POST", "/parcels", "{'sender':'CUS_X','receiver':'r','address':'a'}", 403);
    }

    @Test
    void appendLegExtendsRouteThatAdvanceFollows() throws Exception {
        String pid = ready("ST_DELIV_B", "");
        String wid = get("/parcels/" + pid).get("waybill_id").asText();
        call("POST", "/waybills/W_NONE/append-leg", "{'station_id':'ST_DELIV_A'}", 404);
        call("POST", "/waybills/" + wid + "/append-leg", "{'station_id':'ST_NONE'}", 404);
        JsonNode w = post("/waybills/" + wid + "/append-leg", "{'station_id':'ST_DELIV_A'}");
        assertEquals("[\"ST_PICK\",\"ST_HUB\",\"ST_TRANS\",\"ST_DELIV_B\",\"ST_DELIV_A\"]", w.get("route_legs").toString());
        // At clock 0, appending one leg raises the promised time from 18 for four stations to 24
        // for five.
        assertEquals(24, w.get("promised_at").asInt());
        // Because the parcel already sits at ST_DELIV_B, the appended leg is the next stop that
        // `advance` follows.
        assertEquals("ST_DELIV_A", post("/parcels/" + pid + "/advance", "{}").get("current_station").asText());
    }

    @Test
    void recalcRouteRebuildsRouteFromCurrentStation() throws Exception {
        String pid = create("ST_DELIV_B", "");
        String wid = post("/parcels/" + pid + "/pickup", "{}").get("waybill_id").asText();
        post("/parcels/" + pid + "/sort", "{}");
        post("/waybills/" + wid + "/append-leg", "{'station_id':'ST_DELIV_A'}");
        // The clock is moved to 5 so that the recalculated promised times are measured from it
        // rather than from 0.
        post("/system/clock/tick", "{'steps':5}");
        JsonNode w = post("/waybills/" + wid + "/recalc-route", "");
        // Recalculating right after an append drops the appended ST_DELIV_A leg and restores the
        // route that ends at the delivery target ST_DELIV_B.
        assertEquals("[\"ST_PICK\",\"ST_HUB\",\"ST_TRANS\",\"ST_DELIV_B\"]", w.get("route_legs").toString());
        assertEquals(5 + 2 * 6, w.get("promised_at").asInt());
        for (int i = 0; i < 2; i++) post("/parcels/" + pid + "/advance", "{}");
        post("/waybills/" + wid + "/append-leg", "{'station_id':'ST_DELIV_A'}");
        post("/parcels/" + pid + "/advance", "{}");
        w = post("/waybills/" + wid + "/recalc-route", "");
        // After the parcel has advanced again, the rebuilt route starts at ST_DELIV_A and ends at
        // ST_DELIV_B.
        assertEquals("[\"ST_DELIV_A\",\"ST_DELIV_B\"]", w.get("route_legs").toString());
        assertEquals(5 + 6, w.get("promised_at").asInt());
        call("POST", "/waybills/W_NONE/recalc-route", "", 404);
    }

    @Test
    void reassignedCourierServesItsNewStation() throws Exception {
        call("POST", "/couriers/CR_NONE/reassign", "{'station_id':'ST_DELIV_B'}", 404);
        call("POST", "/couriers/CR_1/reassign", "{'station_id':'ST_NONE'}", 404);
        // This endpoint answers with the literal status "reassigned" rather than a courier status.
        assertEquals("reassigned", post("/couriers/CR_1/reassign", "{'station_id':'ST_DELIV_B'}").get("status").asText());
        // Suspending CR_3 leaves CR_1 as the only candidate the test expects for ST_DELIV_B.
        post("/couriers/CR_3/suspend", "{}");
        assertEquals("CR_1", post("/parcels/" + ready("ST_DELIV_B", "") + "/assign-courier", "{}").get("courier_id").asText());
    }

    @Test
    void eventsStreamTheLogInOrder() throws Exception {
        String pid = create("ST_DELIV_A", "");
        post("/parcels/" + pid + "/pickup", "{'waybill_no':'W_1'}");
        post("/parcels/" + pid + "/sort", "{}");
        // MockMvc is used directly here because `call` would try to parse the server-sent event
        // stream as a single JSON document.
        String text = mvc.perform(request(HttpMethod.GET, "/events")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // `matches` must match the whole text, so the log holds exactly two events: creating the
        // parcel emits none, and ids restart at 1 after the reset; `.` stops at line ends, so each
        // data payload sits on one line.
        assertTrue(text.matches("id: 1\nevent: pickup\ndata: \\{.*\"waybill_id\":\"W_1\".*}\n\nid: 2\nevent: sort\ndata: \\{.*}\n\n"), text);
    }

    @Test
    void redirectSetsTargetBeforeAndAfterPickup() throws Exception {
        String pid = create("ST_DELIV_B", "");
        // Before pickup, a redirect only changes the parcel's target, and the waybill created at
        // pickup takes that target.
        assertEquals("ST_DELIV_A", post("/parcels/" + pid + "/redirect", "{'deliv_target':'ST_DELIV_A'}").get("deliv_target").asText());
        String wid = post("/parcels/" + pid + "/pickup", "{}").get("waybill_id").asText();
        assertEquals("ST_DELIV_A", get("/waybills/" + wid).get("deliv_target").asText());
        post("/parcels/" + pid + "/redirect", "{'deliv_target':'ST_DELIV_B'}");
        // A redirect after pickup rebuilds the route so that it ends at the new target.
        assertEquals("[\"ST_PICK\",\"ST_HUB\",\"ST_TRANS\",\"ST_DELIV_B\"]", get("/waybills/" + wid + "/route").get("route_legs").toString());
        // No sort was done here, and the first advance still goes from ST_PICK to ST_HUB.
        assertEquals("ST_HUB", post("/parcels/" + pid + "/advance", "{}").get("current_station").asText());
    }

    @Test
    void tickAdvancesStaleParcelsWithAdvanceStatusRule() throws Exception {
        String pid = create("ST_DELIV_A", "");
        post("/parcels/" + pid + "/pickup", "{}");
        post("/parcels/" + pid + "/sort", "{}");
        post("/system/clock/tick", "{'steps':23}");
        // After 23 ticks the parcel has reached ST_HUB, but its status only turns to 运输中 on the
        // next tick.
        assertEquals("ST_HUB", get("/parcels/" + pid).get("current_station").asText());
        post("/system/clock/tick", "{}");
        assertEquals("运输中", get("/parcels/" + pid).get("status").asText());
        post("/system/clock/tick", "{'steps':24}");
        JsonNode p = get("/parcels/" + pid);
        // After 24 more ticks it reaches its target with 待派送, the same result manual advances
        // give.
        assertEquals("ST_DELIV_A", p.get("current_station").asText());
        assertEquals("待派送", p.get("status").asText());
    }

    @Test
    void openClaimFreezesParcelUntilRejected() throws Exception {
        String pid = create("ST_DELIV_A", "");
        post("/parcels/" + pid + "/pickup", "{}");
        String claim = post("/parcels/" + pid + "/report-damage", "{'degree':'轻微破损'}").get("id").asText();
        // While a claim is open, a manual advance is refused with 400 and ticks leave the parcel
        // at ST_PICK.
        call("POST", "/parcels/" + pid + "/advance", "{}", 400);
        post("/system/clock/tick", "{'steps':24}");
        assertEquals("ST_PICK", get("/parcels/" + pid).get("current_station").asText());
        post("/claims/" + claim + "/assess", "{}");
        // Assessing does not close the claim, so a redirect is still refused with 400.
        call("POST", "/parcels/" + pid + "/redirect", "{'deliv_target':'ST_DELIV_B'}", 400);
        post("/claims/" + claim + "/reject", "{}");
        // Once the claim is rejected, `post` must get 200 here, so this advance is accepted again.
        post("/parcels/" + pid + "/advance", "{}");
    }
}
