/**
 * The game's own SMS purchases: the items the shop and the level script sell, the order texts, and
 * the hand-off of an order to the billing service (SmsBilling), whose answer comes back through
 * PaymentCallback.
 */
public class SmsPurchase {

	// The text palette of the shop screens, the order panels and the death menu. productTable lines
	// pick from it by their first digit.
	public static int[] textColors = { 0xff0000, 0xffffff, 0x92de00, 0x219dc6, 0xff0000, 0xb67221 };

	// Order texts per section: 0 gold and soul pack, 1 artifact pack, 2 level-up, 3 kind 3 items (the
	// activation), 4 spare. %M is the fee, %B the message count, %A the pack level.
	public static String[][] productTable = {
		{ "1%M元，需发送%B条短信" },
		{ "1%A级神器大礼包，%M元，需发送%B条短信" },
		{ "1%M元，需发送%B条短信" },
		{ "1%M元，需发送%B条短信" },
		{ "1%M元，需发送%B条短信" } };

	/**
	 * The amount passed to SmsBilling.order for the current order.
	 */
	public static int fee;
	// The running level, so that a pack is paid out at once; null between levels.
	public static Game game;
	// A gold and soul pack bought while no level runs: the next level pays it out when it starts.
	public static boolean pendingPack;
	public static String serverUrl = "";
	// The charging text of the about page (menu state 12); wrapped into lines, so never empty.
	public static String message = "About text";
	public static int retryCount;
	public static int purchaseCount;
	// The full game is activated. It is kept in the save.
	public static boolean purchased;

	// 0 open, 1 paid, 2 failed (PaymentCallback sets 2).
	public int state;
	public int step;
	public boolean completed;
	public boolean isActive;
	public int kind;
	public int progress;
	public int targetCount;
	public String stageName;

	private SmsPurchase(int kind, String stageName) {
		this.kind = kind;
		this.stageName = stageName;
		// Every order asks for one message.
		targetCount = 1;
	}

	public static void initOrders() {
		// The free item and the revive order are the same object, so a state change shows in both.
		GameState.freeItem = GameState.revivePurchase = new SmsPurchase(0, null);
		GameState.levelItem = new SmsPurchase(1, null);
		GameState.upgradeItem = new SmsPurchase(2, null);
		GameState.activeItem = new SmsPurchase(3, "sms_level");
		// showOrder always sends whichever order activeFont holds; it starts as the activation.
		GameState.activeFont = GameState.activeItem;
	}

	/** Hands the current order to the billing service. */
	public static void showOrder() {
		SmsPurchase item = GameState.activeFont;
		// State and progress are reset so a reused order opens fresh.
		item.state = 0;
		item.progress = 0;
		SmsBilling.order(fee, item.targetCount, new PaymentCallback());
	}

	/**
	 * Runs each frame while the order is open. The billing service's answer arrives here; a failed
	 * order that PaymentCallback left open (any item but the activation) is ended, and the screen
	 * goes back.
	 */
	public void update() {
		SmsBilling.poll();
		GameState screen = GameCanvas.instance.currentScreen;
		// dirty is cleared so the failure is shown once.
		if (state == 2 && screen.dirty) {
			screen.dirty = false;
			screen.showFailure();
		}
	}

	/** Grants what was bought. */
	public void finish() {
		state = 1;
		progress = targetCount;
		purchaseCount++;
		switch (kind) {
		case 0:
			if (game != null) {
				GameState.addItem(1, 11, false);
				// The pack is paid out at once: an item and 5000 gold.
				Config.gold += 5000;
			} else {
				pendingPack = true;
			}
			break;
		case 1:
			completed = true;
			// The arguments are not read.
			GameState.fillAllGiftBanks(0, 5, true);
			break;
		case 2:
			// Five levels: the shop refuses the level-up from level 96 on, where it would pass 100.
			game.player.grant(Config.playerLevel + 5);
			break;
		case 3:
			completed = true;
			isActive = true;
			purchased = true;
			break;
		}
	}
}
