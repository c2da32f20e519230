package app.puzzle;

import wrapper.Host;

/** Test helper: the pack's texts, sprites, fonts and soft keys loaded as the pack loads them, for a game to run without the menus. */
final class PackGames {
	static GameCanvas boot() throws Exception {
		Host.start();
		GMIDlet.instance = new GMIDlet();
		GMIDlet.languageCodes = new String[] { "en" };
		// languageIndex counts from 1, so 1 is the first code, "en".
		GMIDlet.languageIndex = 1;
		GMIDlet.loadTexts();
		Sprite.initResources();
		GameCanvas canvas = new GameCanvas();
		new GameMenu(canvas).loadCoreAssets();
		// The soft key codes are set by hand for the emulator.
		GameCanvas.keySoftLeft = -6;
		GameCanvas.keySoftRight = -7;
		GMIDlet.vibrateOn = false;
		return canvas;
	}
}
