// Stand-in for the mobile market in-app purchase SDK (mm.vending.Purchase), which cannot be had here.
// Initialisation succeeds; an order answers unpaid unless a test's own call marks its pay code paid.
package mm.vending;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mm.vending.OnPurchaseListener.StatusCode;

public class Purchase {
	private static final Map<String, String> paidOrders = new ConcurrentHashMap<String, String>();

	public Purchase(Context context, String appId, String appKey, boolean mode) {
	}

	/**
	 * Test control: the next order of payCode is answered as paid, with mmOrderId as its order id.
	 */
	public static void markPaid(String payCode, String mmOrderId) {
		paidOrders.put(payCode, mmOrderId);
	}

	public void setTimeout(int connectTimeout, int readTimeout) {
		// nothing goes over the network here
	}

	public void init(OnPurchaseListener listener) {
		listener.onInitFinish(StatusCode.CERT_SUCCEED);
	}

	public void checkAndOrder(String payCode, int count, OnPurchaseListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		String mmOrderId = payCode == null ? null : paidOrders.remove(payCode);
		if (mmOrderId != null) {
			map.put("OrderId", mmOrderId);
			listener.onBillingFinish(StatusCode.BILL_SUCCEED, map);
		} else {
			// nothing is ever charged here
			listener.onBillingFinish(StatusCode.BILL_INTERNAL_FAIL, map);
		}
	}
}
