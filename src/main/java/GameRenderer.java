/**
 * Game canvas that shows numbers as plain decimals and opens the command menu when hidden
 * mid-game.
 */
public class GameRenderer extends GameApp {

	public String formatNumber(int nr) {
		return ""+nr;
	}

	public void hideNotify() {
		boolean isGame = (gameActive && !isPaused());
		super.hideNotify();
 
		if (isGame) {
			this.showMenu();
		}
	}

	public void onScoreChanged(int score) {
	}

}
