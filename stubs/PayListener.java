/**
 * The listener of the outside SMS billing service: it is told once, on the game thread, whether the
 * order it was handed with was paid.
 */
public interface PayListener {
	void onPayResult(boolean result);
}
