/*
 * Starts the game once: the first startApp builds the full-screen canvas, shows it and starts its
 * loop thread. Later calls after a pause do nothing, and destroyApp ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (this.game == null) {
            this.game = new Game();
            this.game.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(this.game);
            new Thread(this.game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.game.running = false;
    }
}
