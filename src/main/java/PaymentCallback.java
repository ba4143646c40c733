/**
 * Receives a payment result when a canvas with a current screen exists. Success completes the
 * pending order in GameState.activeFont and notifies the screen. Failure marks the order state 2;
 * for the "sms_level" order it re-enters the level and shows the failure.
 */
public final class PaymentCallback implements PayListener
{	
	public final void onPayResult(boolean result) {
		if ((GameCanvas.instance == null) || (null == GameCanvas.instance.currentScreen)) return;
		if (result) {
			System.out.println("callback-----!!!支付成功");
			GameState.activeFont.finish();
			GameCanvas.instance.currentScreen.finishPayment();
			GameCanvas.instance.currentScreen.dirty = false;
		} else {
			System.out.println("callback-----!!!未完成支付");
			// On failure, the order's state is set to 2 before the level check.
			GameState.activeFont.state = 2;
			if (GameState.activeFont.stageName == "sms_level") {
				if(Game.instance != null)
					GameState.enterLevel();
				GameCanvas.instance.currentScreen.dirty = false;
				GameCanvas.instance.currentScreen.showFailure();
			}
		}
	}
}
