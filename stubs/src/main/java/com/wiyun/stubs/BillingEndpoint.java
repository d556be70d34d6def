// Stand-in for the mobile market billing server's bill endpoint, which cannot be had here.
// GameServer serves it at /mm/billing. Nothing is ever charged: every bill request is answered
// with return code 13, which BillingClient reads as BILL_INTERNAL_FAIL (not billed, no licence).
package com.wiyun.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

public class BillingEndpoint implements HttpHandler {
	static final String UNPAID = "{\"return_code\":\"13\"}";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// the request body (BillRequest: app_id, pay_code, count, signature) is not read
		byte[] body = UNPAID.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		exchange.close();
	}
}
