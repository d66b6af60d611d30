/*
 * Runs the buying flows from the app's start against StubServer. Each test logs in a new user,
 * sets up server state with post calls (cart items, coins through giveCoins, chapters already
 * bought), starts the app and walks through the screens with tapAndFollow or follow. It then
 * checks prices and button texts as shown, and finally asks the server, again through post, what
 * was bought or what remains in the wallet. A new user has no coins, so each paid flow puts coins
 * on the account first or hands the payment screen's success result to the top-up itself.
 * Asynchronous loads are awaited through waitText, waitRows, waitItems and waitDialog, which run
 * the looper until the expected state appears.
 */
package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.stubserver.StubServer;
import com.widget.GuideGallery;
import com.widget.xlistview.XListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The buying jobs J49, J50, J53, J59-J66, each from the app's start, against the
 * stand-in server. A new user has no coins and the payment stand-in never pays; where a test needs a paid result it
 * brings it itself (coins put on the account by the test, or the payment screen's "success" handed over by the test).
 */
public class BuyingJobsTest extends MemberTestCase {

	@Test
	public void j59_cart() throws Exception {
		logInNewUser();
		// Twelve books go in the cart, more than the first page of ten rows shows.
		for (int id = 1; id <= 12; id++) {
			post("user/shoppingcartadd", "id=" + id);
		}
		MainActivity main = startApp();
		BuyCarActivity cart = (BuyCarActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_buycar));
		XListView list = (XListView) cart.findViewById(R.id.listView);
		View total = cart.findViewById(R.id.bottom_view);
		// With only the first page loaded, the list shows 10 rows.
		assertEquals("刀与剑的故事", text(row(list, 10, 0), R.id.text_book_name));
		// Tapping the view at the list's last adapter position loads the second page, so the next
		// lines find 12 rows.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		row(list, 12, 0).performClick();
		row(list, 12, 1).performClick();
		// Rows 0 and 1 ticked: 9.00 + 8.00 = 17.00.
		assertEquals("￥17.00", text(total, R.id.text_price));
		cart.findViewById(R.id.view_check_all).performClick();
		// With some rows ticked, check-all clears every tick and the total falls to 0.00.
		assertEquals("￥0.00", text(total, R.id.text_price));
		row(list, 12, 0).performClick();
		// Row 0 alone costs 9.00, so row 1 costs 8.00.
		assertEquals("￥9.00", text(total, R.id.text_price));

		// a pull to refresh brings the items back unticked, and the total with them
		list.startRefresh();
		waitText(total, R.id.text_price, "￥0.00");

		// Row 0 (刀与剑的故事) is ticked, the right nav text is tapped, then btn_pay plus the confirm
		// dialog removes the ticked book, leaving 9 rows.
		row(list, 10, 0).performClick();
		cart.onRightTextClick(cart.findViewById(R.id.navbar_top_right_text));
		cart.findViewById(R.id.btn_pay).performClick();
		waitDialog().findViewById(R.id.btn_confirm).performClick();
		waitRows(list, 9);
		assertEquals("云端的城", text(row(list, 9, 0), R.id.text_book_name));
		// The ll view of a row deletes that one row after a confirm, leaving 8.
		row(list, 9, 0).findViewById(R.id.ll).performClick();
		waitDialog().findViewById(R.id.btn_confirm).performClick();
		waitRows(list, 8);
		assertEquals("雨巷深处", text(row(list, 8, 0), R.id.text_book_name));
		String left = post("user/shoppingcart", "pageno=1");
		assertFalse(left.contains("刀与剑的故事") || left.contains("云端的城"));
		// Worked number: 12 added, 2 deleted, so the server counts 10 and neither deleted title is
		// left.
		assertTrue(left.contains("\"totalnum\":10"));
	}

	@Test
	public void j59_aDeleteLeavesTheOtherItemsUnticked() throws Exception {
		logInNewUser();
		post("user/shoppingcartadd", "id=11");
		post("user/shoppingcartadd", "id=12");
		MainActivity main = startApp();
		BuyCarActivity cart = (BuyCarActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_buycar));
		XListView list = (XListView) cart.findViewById(R.id.listView);
		View total = cart.findViewById(R.id.bottom_view);
		// Waits for both rows before check-all; otherwise it would act on an empty list.
		row(list, 2, 1);
		cart.findViewById(R.id.view_check_all).performClick();
		// Both books ticked: 9.00 + 8.00 = 17.00.
		assertEquals("￥17.00", text(total, R.id.text_price));

		// the total goes back to 0 with the delete, and so does the tick of the book left
		row(list, 2, 0).findViewById(R.id.ll).performClick();
		waitDialog().findViewById(R.id.btn_confirm).performClick();
		waitRows(list, 1);
		assertEquals("￥0.00", text(total, R.id.text_price));
		assertEquals("云端的城", text(row(list, 1, 0), R.id.text_book_name));
		row(list, 1, 0).performClick();
		// Each tap toggles the tick: 8.00 on, then 0.00 off.
		assertEquals("￥8.00", text(total, R.id.text_price));
		row(list, 1, 0).performClick();
		assertEquals("￥0.00", text(total, R.id.text_price));
	}

	@Test
	public void j60_bookFromCartPaidWithCoins() throws Exception {
		logInNewUser();
		// Coins go in hundredths of a yuan: 900 shows as 9.00 and 200 e-coins are worth 2.00; the
		// book costs 9.60.
		giveCoins(900, 200);
		post("user/shoppingcartadd", "id=3");
		MainActivity main = startApp();
		BuyCarActivity cart = (BuyCarActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_buycar));
		row((ListView) cart.findViewById(R.id.listView), 1, 0).performClick();
		CheckoutActivity checkout = (CheckoutActivity) tapAndFollow(cart, cart.findViewById(R.id.btn_pay));
		waitText(checkout, R.id.text_ecoin, "￥9.00");
		assertEquals("星河远航", text(row((ListView) checkout.findViewById(R.id.listView), 1, 0), R.id.text_book_name));
		assertEquals("￥9.60", text(checkout, R.id.text_need_pay));
		assertEquals(checkout.getString(R.string.checkout_pay), text(checkout, R.id.btn_pay));

		// 0.50 yuan of e-coins leave 9.10 to pay from 9.00: the server refuses
		useECoins(checkout, "50");
		// Each e-coin counts as 0.01 yuan, so 50 e-coins show as 0.50.
		assertEquals("￥0.50", text(checkout, R.id.text_use_ecointext_ecoin));
		checkout.findViewById(R.id.btn_pay).performClick();
		assertEquals(StubServer.MSG_NOT_ENOUGH_COINS, waitTips());
		assertFalse(checkout.isFinishing());

		// 100 e-coins (1.00) leave 8.60, within 9.00, so the payment goes through and 100 e-coins
		// stay in the wallet.
		useECoins(checkout, "100");
		checkout.findViewById(R.id.btn_pay).performClick();
		waitFinishing(checkout);
		assertEquals(checkout.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
		// A paid checkout returns isNeedRefresh; handed back to the cart, it makes the cart reload
		// and drop the bought book.
		assertTrue(shadowOf(checkout).getResultIntent().getBooleanExtra("isNeedRefresh", false));
		returnResult(cart, checkout);
		waitRows((ListView) cart.findViewById(R.id.listView), 0);
		assertTrue(post("user/buyrecord", "type=1").contains("星河远航"));
		assertTrue(post("user/wallet", "pageno=1").contains("\"ecoin\":\"100\""));
	}

	@Test
	public void j60_fewECoinsCountAsHundredths() throws Exception {
		logInNewUser();
		// 920 hundredths is 9.20 yuan, and 5 e-coins add 0.05.
		giveCoins(920, 5);
		MainActivity main = startApp();
		BookDetailsActivity book = bookDetails(main);
		CheckoutActivity checkout = (CheckoutActivity) tapAndFollow(book, book.findViewById(R.id.menoyBtn));
		waitText(checkout, R.id.text_ecoin, "￥9.20");
		// 9.20 yuan and 5 e-coins (0.05 yuan) don't make 9.60
		assertEquals(checkout.getString(R.string.no_enough_menoy), text(checkout, R.id.btn_pay));
	}

	@Test
	public void j60_bundle() throws Exception {
		logInNewUser();
		// 800 is exactly the bundle's 8.00, so payment succeeds with nothing left over.
		giveCoins(800, 0);
		MainActivity main = startApp();
		View bundle = section(bookstore(main), "海与山优惠套餐");
		BookCategoryActivity books = (BookCategoryActivity) tapAndFollow(main, bundle.findViewById(R.id.btn_all));
		CheckoutActivity checkout = (CheckoutActivity) tapAndFollow(books, books.findViewById(R.id.buyGiftBagTv));
		waitText(checkout, R.id.text_need_pay, "￥8.00");
		checkout.findViewById(R.id.btn_pay).performClick();
		waitFinishing(checkout);
		String bought = post("user/buyrecord", "type=1");
		// A bundle buy records each of its books.
		assertTrue(bought.contains("海风与灯塔") && bought.contains("少年与山"));
	}

	@Test
	public void j64_giftBags() throws Exception {
		logInNewUser();
		giveCoins(1200, 0);
		MainActivity main = startApp();
		AdapterView<?> channels = (AdapterView<?>) bookstore(main).mListHeaderViews.get(0)
				.findViewById(R.id.horizontalListView);
		// Channel 3 of the first sub-tab's header strip opens the gift bag list.
		channels.performItemClick(null, 3, 0);
		GiftBagActivity bags = (GiftBagActivity) follow(main, 10000);
		View bag = row((ListView) bags.findViewById(R.id.lv_gift_bag), 1, 0);
		assertEquals("新人礼包", text(bag, R.id.tv_gift_bag_name));
		assertEquals("￥12.00", text(bag, R.id.tv_menoy));
		GiftBagDetailActivity detail = (GiftBagDetailActivity) tapAndFollow(bags, bag.findViewById(R.id.tv_more));
		AdapterView<?> grid = (AdapterView<?>) row((ListView) detail.findViewById(R.id.lv_gift_bag), 1, 0)
				.findViewById(R.id.gv_gift_bag);
		// The bag's books load into the grid asynchronously; the test waits for all three.
		waitItems(grid, 3);

		// a book of the bag is bought with the bag only
		View first = grid.getAdapter().getView(0, null, grid);
		BookDetailsActivity book = (BookDetailsActivity) tapAndFollow(detail, first);
		waitText(book, R.id.bookNameTv, "海风与灯塔");
		book.findViewById(R.id.menoyBtn).performClick();
		assertEquals(book.getString(R.string.giftbagtoast), ShadowToast.getTextOfLatestToast());
		// Buying a bag's book alone is refused with the giftbagtoast text, and the details screen
		// closes itself.
		assertTrue(book.isFinishing());

		CheckoutActivity checkout = (CheckoutActivity) tapAndFollow(detail, detail.findViewById(R.id.btn_buy));
		// 1200 hundredths equal the bag's 12.00 price.
		waitText(checkout, R.id.text_ecoin, "￥12.00");
		checkout.findViewById(R.id.btn_pay).performClick();
		waitFinishing(checkout);
		returnResult(detail, checkout);
		// Once the result reaches the detail screen, the buy button shows no_buy.
		waitText(detail, R.id.btn_buy, detail.getString(R.string.no_buy));
		assertTrue(post("user/buyrecord", "type=1").contains("云端的城"));
	}

	@Test
	public void j53_buyFromBookDetailsNeedsCoins() throws Exception {
		logInNewUser();
		MainActivity main = startApp();
		BookDetailsActivity book = bookDetails(main);
		CheckoutActivity checkout = (CheckoutActivity) tapAndFollow(book, book.findViewById(R.id.menoyBtn));
		// A new user's balance reads 0.00 against the 9.60 price.
		waitText(checkout, R.id.text_ecoin, "￥0.00");
		assertEquals("星河远航", text(row((ListView) checkout.findViewById(R.id.listView), 1, 0), R.id.text_book_name));
		assertEquals("￥9.60", text(checkout, R.id.text_need_pay));
		assertEquals(checkout.getString(R.string.no_enough_menoy), text(checkout, R.id.btn_pay));
		// With too little money, the pay button opens a top-up checkout of type TYPE_PAY_SELECT
		// instead of paying.
		Intent topUp = tapAndFollow(checkout, checkout.findViewById(R.id.btn_pay)).getIntent();
		assertEquals(CheckoutActivity.TYPE_PAY_SELECT, topUp.getIntExtra(CheckoutActivity.TYPE_NAME, 0));
		assertFalse(post("user/buyrecord", "type=1").contains("星河远航"));
	}

	@Test
	public void j53_j60_theButtonsPriceIsWhatCheckoutCharges() throws Exception {
		logInNewUser();
		// 1000 hundredths is 10.00 yuan, enough only for the half-price offer.
		giveCoins(1000, 0);
		MainActivity main = startApp();
		// 量子之间: list price 20.00, on sale at 16.00, at 10.00 in the half-price offer
		com.widget.HorizontalListView strip = (com.widget.HorizontalListView) section(bookstore(main), "新书上架")
				.findViewById(R.id.horizontalListView);
		strip.performItemClick(strip.getAdapter().getView(1, null, strip), 1, 0);
		BookDetailsActivity book = (BookDetailsActivity) follow(main, 10000);
		waitText(book, R.id.bookNameTv, "量子之间");
		assertEquals("¥ 10.00", text(book, R.id.menoyBtn));
		CheckoutActivity checkout = (CheckoutActivity) tapAndFollow(book, book.findViewById(R.id.menoyBtn));
		waitText(checkout, R.id.text_need_pay, "￥10.00");
		assertEquals("￥10.00", text(row((ListView) checkout.findViewById(R.id.listView), 1, 0), R.id.text_money));
		checkout.findViewById(R.id.btn_pay).performClick();
		waitFinishing(checkout);
		// Balance 0.00 afterwards shows that checkout charged exactly the button's 10.00, not the
		// 16.00 sale price or the 20.00 list price.
		assertTrue(post("user/wallet", "pageno=1").contains("\"gcoin\":\"0.00\""));
	}

	@Test
	public void j49_monthlyRent() throws Exception {
		logInNewUser();
		// 200 hundredths covers the 2.00 monthly rent fee exactly.
		giveCoins(200, 0);
		MainActivity main = startApp();
		BookDetailsActivity book = bookDetails(main);
		book.findViewById(R.id.monthlyRentBtn).performClick();
		Dialog rent = waitDialog();
		assertEquals("¥2.00", ((TextView) rent.findViewById(R.id.myFeeTv)).getText().toString());
		CheckoutActivity checkout = (CheckoutActivity) tapAndFollow(book, rent.findViewById(R.id.ensureTv));
		waitText(checkout, R.id.text_need_pay, "￥2.00");
		checkout.findViewById(R.id.btn_pay).performClick();
		waitFinishing(checkout);
		waitText(book, R.id.monthlyRentBtn, book.getString(R.string.recently));
		// After renting, the button shows the recently text and is disabled.
		assertFalse(book.findViewById(R.id.monthlyRentBtn).isEnabled());
	}

	@Test
	public void j50_monthlyPackage() throws Exception {
		logInNewUser();
		giveCoins(1000, 0);
		MainActivity main = startApp();
		BookDetailsActivity book = bookDetails(main);
		book.findViewById(R.id.monthlyPaymentBtn).performClick();
		((AdapterView<?>) waitDialog().findViewById(R.id.taocanHl)).performItemClick(null, 0, 0);
		CheckoutActivity checkout = (CheckoutActivity) follow(book, 10000);
		waitText(checkout, R.id.text_need_pay, "￥10.00");
		checkout.findViewById(R.id.btn_pay).performClick();
		waitFinishing(checkout);

		// with a package, the button offers to take this book into it
		book.findViewById(R.id.monthlyPaymentBtn).performClick();
		waitDialog().findViewById(R.id.ensureTv).performClick();
		waitText(book, R.id.monthlyPaymentBtn, book.getString(R.string.monthy_payed));
		// Taking the book into the package shows monthy_payed, and the server counts one use.
		assertTrue(post("user/monthly", "").contains("\"usenum\":1"));
	}

	@Test
	public void j65_monthlyPackageFromMine() throws Exception {
		logInNewUser();
		giveCoins(1000, 0);
		MainActivity main = startApp();
		OpenMonthlyPayComboActivity monthly = (OpenMonthlyPayComboActivity) tapAndFollow(main,
				openMine(main).findViewById(R.id.btn_monthly));
		// The combo grid must hold its package before backTv can open checkout with package id
		// "1".
		waitItems((AdapterView<?>) monthly.findViewById(R.id.gridview_combo), 1);
		CheckoutActivity checkout = (CheckoutActivity) tapAndFollow(monthly, monthly.findViewById(R.id.backTv));
		assertEquals("1", checkout.getIntent().getStringExtra("idList"));
		waitText(checkout, R.id.text_need_pay, "￥10.00");
		checkout.findViewById(R.id.btn_pay).performClick();
		waitFinishing(checkout);

		// paid: the screen hears of it (message 13) and opens no second checkout
		idleFor(100);
		monthly.findViewById(R.id.backTv).performClick();
		idleFor(100);
		assertEquals(monthly.getString(R.string.no_open_monthy_pay), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(monthly).getNextStartedActivity());
	}

	@Test
	public void j61_topUpThroughPingpp() throws Exception {
		logInNewUser();
		MainActivity main = startApp();
		MyWalletActivity wallet = openWallet(main);
		CheckoutActivity topUp = (CheckoutActivity) tapAndFollow(wallet, wallet.findViewById(R.id.rechargerBtn));
		AdapterView<?> amounts = (AdapterView<?>) topUp.findViewById(R.id.gridView);
		// The four amount choices load before any is picked; paying with none picked only shows
		// please_select_first.
		waitItems(amounts, 4);
		topUp.findViewById(R.id.btn_weixin).performClick();
		assertEquals(topUp.getString(R.string.please_select_first), ShadowToast.getTextOfLatestToast());

		// 30 yuan by WeChat: the server's charge goes to Ping++, whose stand-in answers "cancel"
		amounts.performItemClick(null, 1, 0);
		Activity pingpp = tapAndFollow(topUp, topUp.findViewById(R.id.btn_weixin));
		// Amount item 1 is 30 yuan, sent in the charge as 3000, that is in hundredths.
		assertTrue(pingpp.getIntent().getStringExtra("charge").contains("\"amount\":3000"));
		assertEquals("cancel", shadowOf(pingpp).getResultIntent().getStringExtra("pay_result"));
		returnResult(topUp, pingpp);
		topUp.findViewById(R.id.btn_back).performClick();
		// A cancelled payment sets no isNeedRefresh, and the balance stays at 0.00.
		assertFalse(shadowOf(topUp).getResultIntent().getBooleanExtra("isNeedRefresh", false));
		assertTrue(post("user/personal", "").contains("\"gcoin\":\"0.00\""));
	}

	@Test
	public void j63_unknownRechargeCardIsRefused() throws Exception {
		logInNewUser();
		MainActivity main = startApp();
		MyWalletActivity wallet = openWallet(main);
		CheckoutActivity topUp = (CheckoutActivity) tapAndFollow(wallet, wallet.findViewById(R.id.rechargerBtn));
		RechargeCardActivity card = (RechargeCardActivity) tapAndFollow(topUp, topUp.findViewById(R.id.btn_recharge_card));
		card.findViewById(R.id.btn_ensure).performClick();
		// An empty card number is refused on the device, before any request.
		assertEquals(card.getString(R.string.toase_recharge_card_num_no_null), ShadowToast.getTextOfLatestToast());
		((TextView) card.findViewById(R.id.et_recharge_card_num)).setText("88880001");
		((TextView) card.findViewById(R.id.et_recharge_psw)).setText("123456");
		card.findViewById(R.id.btn_ensure).performClick();
		assertEquals(StubServer.MSG_NO_CARD, waitTips());
		// A card the server does not know brings MSG_NO_CARD and leaves the screen open.
		assertFalse(card.isFinishing());
	}

	@Test
	public void j66_unknownGiftCardIsRefused() throws Exception {
		logInNewUser();
		MainActivity main = startApp();
		openMine(main).findViewById(R.id.btn_mydonate).performClick();
		Dialog dialog = waitDialog();
		dialog.findViewById(R.id.getGivingBookBtn).performClick();
		// An empty card id is refused on the device with get_giving_bookid_null.
		assertEquals(main.getString(R.string.get_giving_bookid_null), ShadowToast.getTextOfLatestToast());
		((TextView) dialog.findViewById(R.id.getGivingBookId)).setText("66660001");
		((TextView) dialog.findViewById(R.id.getGivingBookPswTv)).setText("123456");
		dialog.findViewById(R.id.getGivingBookBtn).performClick();
		assertEquals(StubServer.MSG_NO_CARD, waitTips());
		// After the server refuses the card, the dialog stays open.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void j62_buyChaptersEndsInTheCoinCheck() throws Exception {
		logInNewUser();
		giveCoins(10, 0);
		// Chapter c502 is bought first, so the later range counts around it.
		post("user/chapterbuy", "id=5&chapterid=c502&isall=0&ecoin=0");
		MainActivity main = startApp();
		BuyBookChapterActivity chapters = buyChapters(main, 2);
		// The combo costs 0.30 and one chapter 0.10, just the 0.10 balance from giveCoins(10, 0).
		waitText(chapters, R.id.comboPriceTv, "¥0.30");
		assertEquals("¥0.10", text(chapters, R.id.tv_jiage));
		// rl_jia adds a chapter: 2 chapters cost 0.20.
		chapters.findViewById(R.id.rl_jia).performClick();
		assertEquals("2", text(chapters, R.id.tv_buy_num));
		assertEquals("¥0.20", text(chapters, R.id.tv_jiage));
		chapters.findViewById(R.id.firstcomboRl).performClick();
		// Picking the 0.30 combo is more than the 0.10 balance, so the button offers top-up.
		assertEquals(chapters.getString(R.string.no_enough_menoy), text(chapters, R.id.btn_pay));

		// no coins: paying opens the top-up; the test brings the payment screen's "success"
		CheckoutActivity topUp = (CheckoutActivity) tapAndFollow(chapters, chapters.findViewById(R.id.btn_pay));
		AdapterView<?> amounts = (AdapterView<?>) topUp.findViewById(R.id.gridView);
		waitItems(amounts, 4);
		amounts.performItemClick(null, 0, 0);
		Activity pingpp = tapAndFollow(topUp, topUp.findViewById(R.id.btn_weixin));
		// The success result is delivered straight to the top-up, which then reports isNeedRefresh
		// on back.
		shadowOf(topUp).receiveResult(pingpp.getIntent(), Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		topUp.findViewById(R.id.btn_back).performClick();
		assertTrue(shadowOf(topUp).getResultIntent().getBooleanExtra("isNeedRefresh", false));

		// back from the top-up the screen reloads: the remaining chapters still cost 0.30
		returnResult(chapters, topUp);
		// The reload resets the count to 1 and keeps the combo at 0.30, and nothing past the owned
		// chapter was bought.
		waitText(chapters, R.id.tv_buy_num, "1");
		assertEquals("¥0.30", text(chapters, R.id.comboPriceTv));
		assertFalse(post("user/buyrecord", "type=2").contains("寅时"));
	}

	@Test
	public void j62_aRangeHoldingAnOwnedChapterBuysTheRangesOthers() throws Exception {
		logInNewUser();
		// 40 hundredths is 0.40 yuan; buying c504 with no e-coins costs 0.10, leaving 0.30.
		giveCoins(40, 0);
		post("user/chapterbuy", "id=5&chapterid=c504&isall=0&ecoin=0");
		MainActivity main = startApp();
		final BuyBookChapterActivity chapters = buyChapters(main, 1);
		waitText(chapters, R.id.comboPriceTv, "¥0.30");
		// 丑时..卯时, 卯时 owned: two chapters to pay
		chapters.findViewById(R.id.rl_jia).performClick();
		chapters.findViewById(R.id.rl_jia).performClick();
		assertEquals("3", text(chapters, R.id.tv_buy_num));
		// Three chapters in range, one of them owned, so two are charged: 0.20.
		assertEquals("¥0.20", text(chapters, R.id.tv_jiage));
		chapters.findViewById(R.id.btn_pay).performClick();
		// The screen signals a finished buy by setting RESULT_OK, polled here up to 10000.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(chapters).getResultCode() == Activity.RESULT_OK;
			}
		}, 10000);
		String bought = new org.json.JSONObject(post("user/buyrecord", "type=2")).getJSONArray("booklist").getJSONObject(0)
				.getString("chapterlist");
		assertTrue(bought.contains("丑时") && bought.contains("寅时") && bought.contains("卯时"));
		assertFalse(bought.contains("辰时"));
		// Worked number: 0.40 − 0.10 for c504 − 0.20 for the range = 0.10.
		assertTrue(post("user/wallet", "pageno=1").contains("\"gcoin\":\"0.10\""));
	}

	// ---------------------------------------------------------------- helpers

	/** The chapter buying screen of the user's serial (book 5), from "me" → orders → chapters, at its chapter-th row. */
	private static BuyBookChapterActivity buyChapters(MainActivity main, int chapter) throws Exception {
		// Opens "me", then orders; the serial is on the second tab of the orders screen.
		MyGoodsActivity goods = (MyGoodsActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_order));
		ViewGroup lists = (ViewGroup) goods.findViewById(R.id.contentView);
		// the second tab's request goes out once the first tab's has come back (one per type at a time)
		row((ListView) lists.getChildAt(0), 1, 0);
		((ViewGroup) goods.findViewById(R.id.tabBarView)).getChildAt(1).performClick();
		// The arrow of the serial's row opens its chapter list, which must hold five rows before
		// row chapter is tapped.
		row((ListView) lists.getChildAt(1), 1, 0).findViewById(R.id.chapter_item_arrow).performClick();
		return (BuyBookChapterActivity) tapAndFollow(goods, row((ListView) goods.findViewById(R.id.chapterLV), 5, chapter));
	}

	/** Ticks "use e-coins" on a checkout and enters an amount in its dialog. */
	private static void useECoins(CheckoutActivity checkout, String coins) throws Exception {
		// check_layout opens the amount dialog; the amount is typed in and confirmed.
		checkout.findViewById(R.id.check_layout).performClick();
		Dialog dialog = waitDialog();
		((TextView) dialog.findViewById(R.id.etext)).setText(coins);
		dialog.findViewById(R.id.btn_confirm).performClick();
	}

	/** The bookstore tab the app starts on, once its first sub-tab shows the server's sections. */
	private static BookstoreFragment bookstore(MainActivity main) throws Exception {
		// Waits until the first sub-tab's JSON array has at least one entry, so its sections can
		// be drawn.
		final BookstoreFragment store = (BookstoreFragment) main.getFragment(BookstoreFragment.class.getName());
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return store.mJsArr != null && store.mJsArr.get(0) != null && store.mJsArr.get(0).length() > 0;
			}
		}, 10000);
		return store;
	}

	/** The bookstore's section named name, as its list draws it. */
	private static View section(BookstoreFragment store, String name) {
		// Only sub-tab 0 is searched; each row view is built fresh with getView.
		BaseAdapter rows = store.mListAdapters.get(0);
		for (int i = 0; i < rows.getCount(); i++) {
			// Only rows of TYPE_NOMEL_ITEM carry a section title, so other row types are skipped.
			if (rows.getItemViewType(i) == BookstoreFragment.TYPE_NOMEL_ITEM) {
				View row = rows.getView(i, null, store.mListViews.get(0));
				TextView title = (TextView) row.findViewById(R.id.textView_title);
				if (title != null && name.equals(title.getText().toString())) {
					return row;
				}
			}
		}
		// An absent section fails the test with its name instead of returning null.
		throw new AssertionError("no section " + name);
	}

	/** The details of 星河远航 (book 3), opened from the bookstore's first banner. */
	private static BookDetailsActivity bookDetails(MainActivity main) throws Exception {
		GuideGallery banners = (GuideGallery) bookstore(main).mListHeaderViews.get(0).findViewById(R.id.guideGallery);
		// The first banner opens 星河远航, book 3.
		banners.getGallery().performItemClick(null, 0, 0);
		BookDetailsActivity book = (BookDetailsActivity) follow(main, 10000);
		// Waits for the 9.60 price, which appears once the details have loaded.
		waitText(book, R.id.menoyBtn, "¥ 9.60");
		return book;
	}

	private static void waitRows(final ListView list, final int n) throws Exception {
		// Waits for exactly n rows, so it also waits until deleted rows are gone.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == n;
			}
		}, 10000);
	}

	private static void waitItems(final AdapterView<?> view, final int n) throws Exception {
		// A null adapter counts as not ready, and n is a minimum count, not an exact one.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.getAdapter() != null && view.getAdapter().getCount() >= n;
			}
		}, 10000);
	}
}
