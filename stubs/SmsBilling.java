/**
 * Stand-in for the outside SMS billing service. It sends nothing and charges nothing: every order it
 * is handed is answered unpaid. Only a test may make it answer paid, by setting answerPaid itself
 * (nothing in src/main sets it); that holds for one answer. The answer is given in poll(), which
 * SmsPurchase.update() calls each frame while an order is open, on the game thread, where a real
 * reply would arrive.
 */
public final class SmsBilling {

	/** Test hook: the next answer is "paid". */
	static volatile boolean answerPaid;

	private static volatile PayListener pending;

	/** Takes an order of count messages at the given fee; its answer goes to listener. */
	public static void order(int fee, int count, PayListener listener) {
		pending = listener;
	}

	/** Gives the answer to the order taken, if there is one. */
	public static void poll() {
		PayListener listener = pending;
		if (listener == null)
			return;
		pending = null;
		boolean paid = answerPaid;
		answerPaid = false;
		listener.onPayResult(paid);
	}
}
