/*
 * STAND-IN for the analytics receiver, the SDK-log endpoint and the logo image hosts: not the real
 * services. Routes of BackendStub; every request is recorded there (BackendStub.received).
 *
 * Request formats (designed here from the SDK's callers in 004_cfanalytics and 005_imagecaching):
 *   POST /pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/{token}   (header orderToken)
 *   POST /pgnextgenconsumer/analytics/external/v1/android/{token}         (header payment_session_id)
 *   POST /pgnextgenconsumer/analytics/external/v2/android/{token}         (headers token, type)
 *        JSON body {"data": base64 of the payment event JSON}, which must be an object whose "token"
 *        is the path's token and whose "contexts" is an object.
 *        -> 200 {"token", "events": number of events decoded, "exceptions": number of exceptions}
 *        -> 400 when the body, the base64 or the decoded event is malformed
 *   GET  any path ending in .png (the logo hosts' /order/icons/... and /assets_images/pg/...)
 *        -> 200 image/png, one plain placeholder: a 16x16 solid grey square.
 */
package com.cashfree.pg.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

final class AnalyticsAndImageRoutes {

    private AnalyticsAndImageRoutes() {
    }

    static void addTo(BackendStub stub) throws Exception {
        BackendStub.Handler upload = (request, path) -> {
            JSONObject event;
            try {
                event = new JSONObject(new String(Base64.getDecoder().decode(request.fields().getString("data")), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalArgumentException("body must be {\"data\": base64 of the event JSON}");
            }
            String token = path.group(1);
            if (!token.equals(event.optString("token")) || event.optJSONObject("contexts") == null) {
                throw new IllegalArgumentException("the event needs token " + token + " and a contexts object");
            }
            JSONArray events = event.optJSONArray("events");
            JSONArray exceptions = event.optJSONArray("exceptions");
            return BackendStub.Response.json(200, new JSONObject().put("token", token)
                    .put("events", events == null ? 0 : events.length())
                    .put("exceptions", exceptions == null ? 0 : exceptions.length()));
        };
        stub.route("POST", "/pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/([^/]+)", upload);
        stub.route("POST", "/pgnextgenconsumer/analytics/external/v[12]/android/([^/]+)", upload);

        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, 16, 16);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        BackendStub.Response logo = new BackendStub.Response(200, "image/png", png.toByteArray());
        stub.route("GET", ".*\\.png", (request, path) -> logo);
    }
}
