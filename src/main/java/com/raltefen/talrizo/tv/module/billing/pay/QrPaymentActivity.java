/*
 * Shows two QR codes for buying one product: an Alipay pay URL loaded into a WebView and a Weixin
 * pay code drawn as a bitmap. initContent reads the price and product from the intent, or finds
 * the product in ProductManager when no bean was passed, then starts both order chains together.
 * Each chain creates an order, requests that channel's QR payload with the stored order id, shows
 * the code and starts polling the order. Any poll response starts a countdown on the success
 * layout that ends with RESULT_OK and finish(). onStop sets the stopped flag and cancels both
 * polls, and the flag keeps a late QR response from starting a new poll.
 */
package com.raltefen.talrizo.tv.module.billing.pay;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.PayInfo;
import com.talrizo.core.bean.response.AlipayResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.WeixinPayResponse;
import com.talrizo.core.bean.response.OrderResponse;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.business.product.ProductManager;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.util.JsonUtils;
import com.talrizo.core.util.TimerUtil;
import com.talrizo.core.util.ViewUtils;
import com.talrizo.core.util.WebViewUtil;
import com.talrizo.core.util.QrCodeUtils;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;

import java.math.BigDecimal;
import java.util.TimerTask;

/**
 * 扫码支付
 * 
 */
public class QrPaymentActivity extends BaseActivityTV {

	/**
	 * Raw PRICE extra: it is shown after the ¥ sign and parsed with new BigDecimal for both QR
	 * requests, so it must be a plain decimal string such as "19.90".
	 */
	private String price;

	private Product product;
	/**
	 * Stays -1 when the extra is absent; it is replaced by the bean's id whenever a product bean
	 * was parsed.
	 */
	private long productId;

	/**
	 * Set by the order callback before showAlipayQr and startAlipayPolling read it.
	 */
	private long alipayOrderId;
	private WebView alipayWebView;
	/**
	 * Handle of the current Alipay poll, kept so it can be cancelled on restart and in
	 * stopPolling.
	 */
	private RequestHandle alipayPayment;

	private long weixinOrderId;
	private ImageView weixinQrView;
	private ImageView weixinLogo;
	private RequestHandle weixinPayment;

	private TextView priceLabel;

	/**
	 * Seconds left before the page closes; the timer task writes it and the posted runnables read
	 * it.
	 */
	private int countDown;
	private TextView countDownText;
	private TimerTask countDownTimer;

	/**
	 * Set once in onStop and never cleared, so after the first stop neither channel starts polling
	 * again.
	 */
	private boolean stopped = false;

	@Override
	protected void initContent(Bundle savedInstanceState) {
		this.setContentView(AppResources.Layout.activity_qr_payment);
        setBackgroundImage("ft-info/tv_raltefen_login_bg.jpg");

		price = getIntent().getStringExtra("PRICE");
		productId = getIntent().getLongExtra("PRODUCT_ID", -1);
		String productBean = getIntent().getStringExtra("PRODUCT_BEAN");
		product = JsonUtils.fromJson(productBean, Product.class);

		final String vipDeadline = getIntent().getStringExtra("VIP_DEADLINE");

		priceLabel = (TextView) findViewById(AppResources.Id.price_label);

		alipayWebView = (WebView) this.findViewById(AppResources.Id.web_alipay_qr);
		weixinQrView = (ImageView) this.findViewById(AppResources.Id.web_weixin_qr);
		weixinLogo = (ImageView) this.findViewById(AppResources.Id.weixin_logo);
		weixinLogo.setVisibility(View.INVISIBLE);

		WebViewUtil.setup(this, alipayWebView, null, null, null);
		alipayWebView.setHorizontalScrollBarEnabled(false);
		alipayWebView.setVerticalScrollBarEnabled(false);
		alipayWebView.setBackgroundColor(0);

		View v = this.findViewById(AppResources.Id.webview_alipay_qr);
		v.setVisibility(View.INVISIBLE);

		v = this.findViewById(AppResources.Id.weixin_qr_layout);
		v.setVisibility(View.INVISIBLE);

		TextView textView = (TextView) this.findViewById(AppResources.Id.price);
		textView.setText("¥" + price);

		textView = (TextView) this.findViewById(AppResources.Id.vipDeadline);
		textView.setText("会员到期日: " + vipDeadline);

		v = this.findViewById(AppResources.Id.success_layout);
		v.setVisibility(View.GONE);
		countDownText = ((TextView) v.findViewById(AppResources.Id.countDown));
		
		// With no usable bean, the first product in ProductManager whose id equals the PRODUCT_ID
		// extra is used.
		if (this.product == null) {
			for (Product candidate : ProductManager.getInstance().getProducts()) {
				if (candidate.getId() == productId) {
					this.product = candidate;
					break;
				}
			}
		} else {
			// A parsed bean wins, and its id replaces the extra so both orders use the same
			// product.
			this.productId = this.product.getId();
		}

		// With no product there is nothing to price or order, so the page closes before any
		// request is sent.
		if (this.product == null) {
			this.finish();
			return;
		}

		if (this.product.getProgramId() == null) {
			priceLabel.setText(this.product.getName());
		} else {
			priceLabel.setText("购买课程");
		}
		// One loading indicator covers both chains; whichever chain answers first hides it.
		this.showLoading();

		createAlipayOrder();
		createWeixinOrder();
	}

	private void createAlipayOrder() {
		// pay channel of the Alipay QR order
		int payChannel = 9;
		PurchaseManager.getInstance().createOrder(this, null, (int) productId, payChannel, new HttpClient.ResponseCallback<OrderResponse>() {
			@Override
			public void onResponse(HttpRequest request, HttpResponse response, OrderResponse result) {
				// Covers a failed transport, an empty body or a business failure; no code is shown
				// for this channel and no polling starts.
				if (!response.isSuccess() || result == null || !result.isSuccess()) {
					QrPaymentActivity.this.hideLoading();
					QrPaymentActivity.this.showResponseError(result);
					return;
				}

				QrPaymentActivity.this.alipayOrderId = result.getDeviceOrder().getId();
				showAlipayQr();
			}
		});
	}

	private void showAlipayQr() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts the 230dp dimension back to dp for the server, e.g. 345 px at density 1.5 gives
		// a width of 230.
		int width = (int) (ViewUtils.getDimenPixelSize(getContext(), AppResources.DimenRes._230dp) / dm.density);

		PurchaseManager.getInstance().requestAlipayQr(this.getContext(), alipayOrderId, new BigDecimal(price), product.getName(), width,
				new HttpClient.ResponseCallback<AlipayResponse>() {
					@Override
					public void onResponse(HttpRequest request, HttpResponse response,
                                  AlipayResponse result) {
						QrPaymentActivity.this.hideLoading();
						if (!ResultUtils.isSuccess(result)) {
							QrPaymentActivity.this.showResponseError(result);
							return;
						}

						final String payUrl = result.getPayUrl();
						// An empty pay URL leaves the Alipay panel hidden and starts no polling.
						if (!TextUtils.isEmpty(payUrl)) {
							BackgroundTask.post(new Runnable() {
								@Override
								public void run() {
									View v = QrPaymentActivity.this.findViewById(AppResources.Id.webview_alipay_qr);
									v.setVisibility(View.VISIBLE);
									// Polling starts before the page loads, so a payment is caught
									// even while the QR is still rendering.
									startAlipayPolling();
									alipayWebView.loadUrl(payUrl);
								}
							});
						}
					}
				});
	}

	private void createWeixinOrder() {
		// pay channel of the Weixin QR order
		int payChannel = 13;
		PurchaseManager.getInstance().createOrder(this, null, (int) productId, payChannel, new HttpClient.ResponseCallback<OrderResponse>() {
			@Override
			public void onResponse(HttpRequest request, HttpResponse response, OrderResponse result) {
				if (!response.isSuccess() || result == null || !result.isSuccess()) {
					QrPaymentActivity.this.hideLoading();
					QrPaymentActivity.this.showResponseError(result);
					return;
				}

				QrPaymentActivity.this.weixinOrderId = result.getDeviceOrder().getId();
				showWeixinQr();
			}
		});
	}

	private void showWeixinQr() {
		PurchaseManager.getInstance().requestWeixinPay(this.getContext(), weixinOrderId, new BigDecimal(price), product.getName(),
				new HttpClient.ResponseCallback<WeixinPayResponse>() {

					@Override
					public void onResponse(HttpRequest request, HttpResponse response, WeixinPayResponse result) {
						QrPaymentActivity.this.hideLoading();
						// Unlike the Alipay path, a failure here returns without showing an error,
						// leaving the panel hidden.
						if (!ResultUtils.isSuccess(result)) {
							return;
						}

						PayInfo payInfo = result.getPaynfo();
						if (payInfo == null || TextUtils.isEmpty(payInfo.getQrCode())) {
							return;
						}

						final String qrcode = payInfo.getQrCode();

						BackgroundTask.post(new Runnable() {
							@Override
							public void run() {
								View v = QrPaymentActivity.this.findViewById(AppResources.Id.weixin_qr_layout);
								v.setVisibility(View.VISIBLE);
								// The bitmap is sized in pixels from the 260dp dimension so it
								// fills the panel.
								int size = ViewUtils.getDimenPixelSize(getContext(), AppResources.DimenRes._260dp);
								weixinQrView.setImageBitmap(QrCodeUtils.createQrBitmap(qrcode, size, true));
								weixinLogo.setVisibility(View.VISIBLE);
								startWeixinPolling();
							}
						});
					}
				});
	}

	@Override
	protected void onInitData(BaseFragment baseFragment) {

	}

	@Override
	public void onPause() {
		super.onPause();
		WebViewUtil.pauseWebView(alipayWebView);
	}

	@Override
	public void onResume() {
		super.onResume();
		WebViewUtil.resumeWebView(alipayWebView);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The flag is set before the cancel, so a QR response that arrives later sees it and skips
		// polling.
		stopped = true;
		stopPolling();
	}

	private void startAlipayPolling() {
		// Locks the same monitor as the synchronized stopPolling, so a start and a stop never
		// interleave.
		synchronized (this) {
			// Cancels the earlier handle so that each channel has at most one poll running.
			if (alipayPayment != null) {
				alipayPayment.cancel();
			}
			if (!stopped) {
				alipayPayment = PurchaseManager.getInstance().pollOrderStatus(this, alipayOrderId,
						new HttpClient.ResponseCallback<OrderResponse>() {
							@Override
							public void onResponse(HttpRequest request, HttpResponse response, OrderResponse result) {
								// The response is not inspected: any reply starts the countdown
								// and reports to the payment channel with a null argument.
								QrPaymentActivity.this.startCountDown();
								PaymentChannelManager.getInstance().getPaymentChannel().onPayFinished(QrPaymentActivity.this, null);
							}
						});
			}
		}
	}

	private void startWeixinPolling() {
		synchronized (this) {
			if (weixinPayment != null) {
				weixinPayment.cancel();
			}
			if (!stopped) {
				weixinPayment = PurchaseManager.getInstance().pollOrderStatus(this, weixinOrderId, new HttpClient.ResponseCallback<OrderResponse>() {
					@Override
					public void onResponse(HttpRequest request, HttpResponse response, OrderResponse result) {
						QrPaymentActivity.this.startCountDown();
						PaymentChannelManager.getInstance().getPaymentChannel().onPayFinished(QrPaymentActivity.this, null);
					}
				});
			}
		}
	}

	private synchronized void stopPolling() {
		// Cancel errors are swallowed so that onStop always completes.
		try {
			if (alipayPayment != null) {
				alipayPayment.cancel();
			}
			if (weixinPayment != null) {
				weixinPayment.cancel();
			}
		}catch (Exception ignored){
		}
	}

	private void startCountDown() {
		// Starts at 31; each tick decrements first, so the label shows 30 down to 0, and the 31st
		// tick closes the page.
		countDown = 3 + 28;
		// A second poll reply restarts the countdown instead of running two tasks against the same
		// counter.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		BackgroundTask.post(new Runnable() {
			@Override
			public void run() {
				QrPaymentActivity.this.findViewById(AppResources.Id.success_layout).setVisibility(View.VISIBLE);
			}
		});

		countDownTimer = new TimerTask() {
			@Override
			public void run() {
				countDown--;
				if (countDown < 0) {
					countDown = 0;
				}
				BackgroundTask.post(new Runnable() {
					@Override
					public void run() {
						countDownText.setText(countDown + "秒后自动返回");
					}
				});
				// At zero the task cancels itself before posting the result, so finish() is posted
				// only once.
				if (countDown == 0) {
					cancel();
					BackgroundTask.post(new Runnable() {
						@Override
						public void run() {
							QrPaymentActivity.this.setResult(RESULT_OK);
							finish();
						}
					});
				}
			}
		};
		TimerUtil.schedule(countDownTimer, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(AppResources.Id.rootView));
	}
}
