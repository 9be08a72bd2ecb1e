/*
 * Runs a card-memory training screen as a frame-driven state machine. paint() is called once per
 * frame: it draws the cached layer images, then advances at most one build or animation step for
 * the current state and phase. handleKey() moves state and phase and raises dirty or pending
 * flags, which make later paint() calls rebuild a layer. State 0 is the practice screen (mode
 * choice, reference card grid, help text) followed by a settings panel for card count and
 * difficulty; state 1 deals cards from CardDeck one at a time, slides each across the screen, then
 * asks for a number and judges it against the deck's target; state 2 shows the result and rank.
 * Layers are composed off screen in LayerBuffer objects and kept as images, so most frames only
 * blit them, and while the in-game menu overlay is open the state machine does not advance because
 * every step runs inside paint()'s !menuOpen branch.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TrainingScreen {

	/**
	 * Screen graphics passed in by the caller. paint() blits the cached layers onto it, and
	 * dispose() points both text painters back at it after the builders redirected them to
	 * off-screen buffers.
	 */
	private Graphics graphics;
	private GameCore game;

	/**
	 * Top-level state: 0 is the practice screen and settings panel, 1 is a running round, 2 is the
	 * result screen.
	 */
	public int state;
	/**
	 * Step within the current state. paint() and runSceneStep() mostly advance it by one per
	 * frame, and handleKey() jumps it back to the step that rebuilds whatever layer a key changed.
	 */
	private int phase;

	/**
	 * Supplies the dealt cards and the target the answer is checked against; its mode is set from
	 * selectedIndex when a round starts.
	 */
	private CardDeck deck;
	/**
	 * Reused by several steps: the card-face sheet while building grids, the arrow sheet for the
	 * practice and settings panels, and the digit drawn on the moving card. paint() draws it over
	 * the card only in state 1 phases 3 to 5.
	 */
	private Sprite digitSprite;
	/**
	 * Row-label sheet while building grids, and the arrow sheet that marks which way the answer
	 * can change in round phases 11 and 12.
	 */
	private Sprite labelSprite;
	/**
	 * Four frames stacked vertically; the frame index shown is soundMode.
	 */
	private Sprite soundIcon;

	/**
	 * Asks settings phase 5 of state 0 to rebuild the full-screen background with the mode title
	 * in place of the practice title.
	 */
	private boolean pendingLayout;
	/**
	 * Each dirty flag asks the matching builder to recompose its layer; the builder clears the
	 * flag once the new image is stored.
	 */
	private boolean cardsDirty;
	private boolean barDirty;
	private boolean bottomDirty;

	/**
	 * Full-screen layer drawn first at 0,0; the band images are drawn over it at the Layout
	 * offsets.
	 */
	private Image backgroundImage;
	/**
	 * Band images: cardsImage is drawn at Layout.topY, barImage at Layout.middleY and bottomImage
	 * at Layout.bottomY. paint() skips any that is null, so nulling one hides that band until it
	 * is rebuilt.
	 */
	private Image cardsImage;
	private Image barImage;
	private Image bottomImage;
	/**
	 * Card graphic that slides across during a round: card-white.png while dealing, card-black.png
	 * while answering.
	 */
	private Image cardImage;
	/**
	 * Drawn centred just above the middle bar during state 1.
	 */
	private Image charactersImage;
	/**
	 * Scratch compositor. Each builder replaces it with a new buffer sized for its band and then
	 * keeps the buffer's image as the layer.
	 */
	private LayerBuffer canvasBuffer;

	/**
	 * Frames the dealt card has spent at its rest position.
	 */
	private int frameCounter;
	/**
	 * Frames a dealt card rests before it leaves; phase 3 of a round sets it from difficulty at
	 * every deal.
	 */
	private int holdFrames;
	/**
	 * Training mode 0..3, chosen with left and right on the practice screen. It selects the mode
	 * name, title and grid layout, and becomes the deck's mode at round start.
	 */
	private int selectedIndex;
	/**
	 * Card position inside the cards band; paint() adds Layout.topY to the y value. Each deal and
	 * round phase 7 set cardX to screenWidth, so whole steps of cardStep land exactly on the rest
	 * position.
	 */
	private int cardX;
	private int cardY;
	/**
	 * Help-text scroll position. Keys add or subtract the painter's scroll step, and every draw
	 * stores back what scrollTo() returns.
	 */
	private int scrollOffset;
	/**
	 * Horizontal distance the card moves per frame; computed in round phase 5 and reused by phases
	 * 10 and 14.
	 */
	private int cardStep;
	/**
	 * Size of the digit box the card is centred on. It is -1 until the digit sheet is first loaded
	 * in round phase 5, which sets it to one frame's size.
	 */
	private int cardWidth;
	private int cardHeight;
	/**
	 * Height of bar-middle.png, measured when the practice mode bar is built; later bars use it to
	 * centre their text vertically.
	 */
	private int barHeight;
	/**
	 * Player's answer. It starts at 100, round phase 8 sets it to 0, and the answer keys clamp it
	 * to -28..28.
	 */
	private int value;
	/**
	 * Cards dealt so far in the current round.
	 */
	private int roundCounter;
	/**
	 * Cards per round, kept within 1..20 by the settings keys.
	 */
	private int cardCount;
	/**
	 * Kept within 1..5 by the settings keys; it sets the hold time of each dealt card and feeds
	 * the rank.
	 */
	private int difficulty;

	/**
	 * Menu frame and menu highlight bar, loaded on the first menu open.
	 */
	private Image tvImage;
	private Image barSImage;
	/**
	 * While dealing, true shows the bottom reference grid; the alt key flips it and each round
	 * start clears it.
	 */
	private boolean toggled;
	/**
	 * While true, paint() draws the menu overlay and skips the state machine, so a running round
	 * is paused.
	 */
	boolean menuOpen;
	/**
	 * The menu shows its help text and up/down scroll it.
	 */
	private boolean scrolling;
	/**
	 * The menu shows the quit confirmation; select again quits and back cancels.
	 */
	private boolean confirming;

	/**
	 * Row under the cursor: menu item 0..3 while the menu is open, settings row 0..1 in the
	 * settings panel.
	 */
	private int cursorIndex;
	private int screenWidth;
	private int screenHeight;

	/**
	 * Holds the projector sound in slot 0, played at each deal when sound is on.
	 */
	private SoundPlayer soundPlayer;
	/**
	 * Soft-key texts for the left and right footer corners; every builder swaps them when the game
	 * is right-to-left.
	 */
	private String leftLabel;
	private String rightLabel;
	/**
	 * Y of the footer labels, centring the title painter's line height in the footer plus 2 px.
	 */
	private int labelY;

	/**
	 * Practice build steps still to run: background (intro), mode bar (first), card grid (second)
	 * and help text (third). Once a later step is cleared, an earlier phase can jump straight to
	 * idle phase 4.
	 */
	private boolean introPending;
	private boolean firstPending;

	private boolean secondPending;
	private boolean thirdPending;
	/**
	 * Static, so the constructor resets it together with quizActive to start every new screen in
	 * practice mode.
	 */
	private static boolean practiceActive = true;

	/**
	 * Build steps for settings phases 5, 6 and 7 of state 0.
	 */
	private boolean quizPending;
	private boolean quizSecondPending;
	private boolean quizThirdPending;
	private static boolean quizActive = false;
	
	/**
	 * Rank 1..5 shown on the result screen. Being static it carries over between rounds and
	 * screens; it changes only on a correct answer and is reset to 1 when the settings panel is
	 * confirmed for a different mode than last time.
	 */
	private static int rank = 1;
	/**
	 * Mode of the last confirmed settings panel, compared against selectedIndex to detect a mode
	 * change.
	 */
	private static int lastSelected = 0;
	
	/**
	 * Timestamps for the menu's sound-toggle cool-down.
	 */
	private long lastKeyTime;
	private long currentTime;
	/**
	 * False after sound is switched off from the menu; it blocks further toggles until the
	 * cool-down passes.
	 */
	private boolean keyReady;

	/**
	 * Menu keys counted while keyReady is false; static, so the count is shared across instances.
	 */
	private static int keyRepeatCount = 0;

	/**
	 * Starts in state 0 phase 0 with every build step pending, a 5-card round at difficulty 1 and
	 * mode 0. cardWidth and cardHeight are -1 so the first animation step measures them.
	 */
	public TrainingScreen(Graphics graphics, GameCore game) {
		state = 0;
		phase = 0;
		deck = new CardDeck();
		digitSprite = null;
		labelSprite = null;
		soundIcon = null;
		pendingLayout = false;
		cardsDirty = false;
		barDirty = false;
		bottomDirty = false;
		backgroundImage = null;
		cardsImage = null;
		barImage = null;
		bottomImage = null;
		cardImage = null;
		charactersImage = null;
		canvasBuffer = null;
		selectedIndex = 0;
		cardX = 105;
		cardY = 43;
		scrollOffset = 0;
		cardWidth = -1;
		cardHeight = -1;
		value = 100;
		roundCounter = 0;
		cardCount = 5;
		difficulty = 1;
		tvImage = null;
		barSImage = null;
		toggled = false;
		menuOpen = false;
		scrolling = false;
		confirming = false;
		cursorIndex = 0;
		introPending = true;
		firstPending = true;
		secondPending = true;
		thirdPending = true;
		quizPending = true;
		quizSecondPending = true;
		quizThirdPending = true;
		keyReady = true;
		this.graphics = graphics;
		this.game = game;
		screenWidth = Layout.width;
		screenHeight = Layout.height;
		// Replaced from difficulty at every deal in round phase 3.
		holdFrames = 5 * game.speedUnit;
		soundPlayer = new SoundPlayer();
		// Slot 0 is the sound runSceneStep() plays at each deal.
		soundPlayer.load("/sound/projector.wav", 0);
		// These two flags are static, so they are reset here for every new screen.
		practiceActive=true;
		quizActive=false;
	}

	/**
	 * A mode of 0 or below means sound on and any positive mode turns it off. handleKey() uses 0
	 * and 3, which are also the sound icon's frame indexes.
	 */
	public final void setSoundMode(int mode) {
		this.soundMode = mode;
		this.game.soundOn = mode <= 0;
	}

	private int soundMode;

	/**
	 * Draws one frame. The cached layers are blitted back to front, then, unless the menu is open,
	 * one step of the state machine runs, and finally the menu overlay is drawn if open. Builders
	 * run after the blit, so a rebuilt layer first shows on the next frame; only steps that draw
	 * straight to graphics appear at once.
	 */
	public final void paint() {
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, 0, 0, 0);
		}

		if (cardsImage != null) {
			graphics.drawImage(cardsImage, 0, Layout.topY, 0);
		}

		// The card is centred on the cardWidth x cardHeight digit box whose corner is cardX,
		// cardY; anchor 20 is TOP|LEFT.
		if (cardImage != null && state == 1) {
			graphics.drawImage(cardImage, cardX
					+ (cardWidth - cardImage.getWidth()) / 2, cardY
					+ (cardHeight - cardImage.getHeight()) / 2 + Layout.topY,
					20);
		}

		// The dealt card's digit shows only while dealing (phases 3 to 5), positioned at the digit
		// box corner.
		if (digitSprite != null && state == 1 && phase > 2 && phase < 6) {
			digitSprite.setPosition(cardX, cardY + Layout.topY);
			digitSprite.paint(graphics);
		}

		if (barImage != null) {
			graphics.drawImage(barImage, 0, Layout.middleY, 0);
		}

		// Centred horizontally with its bottom edge on Layout.middleY.
		if (charactersImage != null && state == 1) {
			graphics.drawImage(charactersImage,
					(screenWidth - charactersImage.getWidth()) / 2, Layout.middleY
							- charactersImage.getHeight(), 20);
		}

		// During a round the bottom band stays hidden while dealing unless alt toggled it on; from
		// phase 7 on it is drawn whenever set. Outside state 1 it is always drawn when present.
		if (toggled || state != 1 || phase >= 7) {
			if (bottomImage != null) {
				graphics.drawImage(bottomImage, 0, Layout.bottomY, 0);
			}
		}

		// State steps run only while the menu is closed, which pauses dealing and animations
		// behind the overlay.
		if (!menuOpen) {
			switch (state) {
			case 0:
				// Practice build: phases 0 to 3 each build one layer per frame and advance; a
				// phase whose later layers are already built jumps straight to idle phase 4.
				if (practiceActive) {
					switch (phase) {
					case 0: {
						// Full-screen background with the practice title top-right and the footer
						// soft keys. Rebuilding it resets mode and scroll to 0 and marks every
						// other practice layer dirty and pending, so the whole screen is
						// recomposed over the next frames.
						if (introPending) {
							selectedIndex = 0;
							scrollOffset = 0;
							backgroundImage = null;
							cardsDirty = true;
							barDirty = true;
							bottomDirty = true;
							firstPending = true;
							secondPending = true;
							thirdPending = true;
							canvasBuffer = new LayerBuffer(screenWidth,
									screenHeight);
							canvasBuffer.addLayer("/training/practice-bg_01.png",
									0, Layout.topY);
							canvasBuffer.addLayer("/training/practice-bg_02.png",
									0, Layout.middleY);
							canvasBuffer.addLayer("/training/practice-bg_03.png",
									0, Layout.bottomY);
							canvasBuffer.addLayer("/ScreenShot/basic.png", 0, 0);
							canvasBuffer.addLayer("/ScreenShot/basic2.png", 0,
									screenHeight - Layout.footerHeight);
							// Pointing the painter at the buffer's graphics makes drawAt() render
							// into the image rather than onto the screen.
							game.textPainter.setGraphics(canvasBuffer.getImage()
									.getGraphics());
							game.textPainter.setText(Strings.practiceTitle);
							// Right-aligned: x is screenWidth minus the text width minus padding.
							game.textPainter.drawAt(
									screenWidth - game.textPainter.getWidth()
											- Layout.padding, 0);
							game.textPainter.flush();
							game.titlePainter.setGraphics(canvasBuffer.getImage()
									.getGraphics());
							// Soft-key labels swap sides for right-to-left layouts.
							if (game.isRightToLeft()) {
								leftLabel = Strings.backKeyLabel;
								rightLabel = Strings.selectKeyLabel;
							} else {
								leftLabel = Strings.selectKeyLabel;
								rightLabel = Strings.backKeyLabel;
							}
							// Centres the line height in the footer and adds 2 px; e.g. a 320 px
							// screen, 30 px footer and 16 px line give 290 + 7 + 2 = 299.
							labelY = screenHeight - Layout.footerHeight
									+ (Layout.footerHeight - game.titlePainter
											.getHeight()) / 2 + 2;
							game.titlePainter.drawAt(leftLabel, Layout.padding,
									labelY);
							// The right label is set first so getWidth() measures it for right
							// alignment.
							game.titlePainter.setText(rightLabel);
							game.titlePainter.drawAt(screenWidth
									- game.titlePainter.getWidth()
									- Layout.padding, labelY);
							game.titlePainter.flush();

							backgroundImage = canvasBuffer.getImage();

							introPending = false;
						}
						phase++;						
						// If the remaining layers are already built, skip them and go idle.
						if(!firstPending && !secondPending && !thirdPending){
				        	  practiceActive = false;
				        	  phase=4;
				        	}
						break;
					}
					// Mode bar: the middle bar graphic, arrows (frames 2 and 3 of arrows.png) near
					// both ends, and the mode name centred.
					case 1: {
						if (firstPending) {
							if (barDirty) {
								canvasBuffer = null;
								barImage = null;
								canvasBuffer = new LayerBuffer(screenWidth,
										Layout.bottomHeight);
								canvasBuffer.addLayer("/training/practice-bg_02.png",
										0, 0);
								// barHeight is recorded here; later bars in the settings panel,
								// the round and the result centre their text with it.
								Image middleBar = ImageLoader.load("/training/bar-middle.png");
								canvasBuffer.addLayer(middleBar, Layout.barX, -3);
								barHeight = middleBar.getHeight();
								Image arrowsImage = ImageLoader
										.load("/training/arrows.png");
								// digitSprite is borrowed as the arrow sprite and cleared again
								// once both arrows are painted.
								digitSprite = new Sprite(arrowsImage, Layout.arrowSize,
										Layout.arrowSize);
								digitSprite.setFrame(2);
								digitSprite.setPosition(Layout.barX
										+ Layout.arrowMargin - 2,
										Layout.arrowMargin - 3);
								digitSprite.paint(canvasBuffer.getImage()
										.getGraphics());
								digitSprite.setFrame(3);
								digitSprite.setPosition(screenWidth
										- (Layout.barX + Layout.arrowMargin + Layout.arrowSize)
										- 2, Layout.arrowMargin - 3);
								digitSprite.paint(canvasBuffer.getImage()
										.getGraphics());
								digitSprite = null;
								game.textPainter.setGraphics(canvasBuffer.getImage()
										.getGraphics());
								switch (selectedIndex) {
								case 0:
									game.textPainter.setText(Strings.modeName0);
									break;
								case 1:
									game.textPainter.setText(Strings.modeName1);
									break;
								case 2:
									game.textPainter.setText(Strings.modeName2);
									break;
								case 3:
									game.textPainter.setText(Strings.modeName3);
									break;
								}
								// Centres the text on the bar; the -3 matches the bar's -3 offset
								// in the buffer and 2 px are added.
								game.textPainter.drawAt(
										(screenWidth - game.textPainter
												.getWidth()) / 2, (barHeight - game.textPainter
												.getHeight()) / 2 + 2 - 3);
								game.textPainter.flush();
								barImage = canvasBuffer.getImage();
								barDirty = false;
							}
							// Cleared even when barDirty was false, so a pending step with nothing
							// to rebuild just falls through.
							firstPending = false;
						}
						phase++;
						if(!secondPending && !thirdPending){
						    practiceActive = false;
						    phase=4;
						}
						break;
					}
					// Card grid for the chosen mode, built by buildCardScene() only when
					// cardsDirty is set.
					case 2: {
						if (secondPending) {
							buildCardScene();
							secondPending = false;
						}
						phase++;
						if(!thirdPending) {
						    practiceActive = false;
						    phase=4;
						}
						break;
					}
					// Help text box in the bottom band, scrolled to scrollOffset. This is the last
					// practice step, so it clears practiceActive and moves on to idle phase 4
					// unconditionally.
					case 3: {
						if (thirdPending) {
							if (bottomDirty) {
								canvasBuffer = null;
								bottomImage = null;
								// The bottom band's height is everything between Layout.bottomY
								// and the footer.
								canvasBuffer = new LayerBuffer(screenWidth,
										screenHeight - Layout.bottomY
												- Layout.footerHeight);
								canvasBuffer.addLayer("/training/practice-bg_03.png",
										0, 0);
								canvasBuffer.addLayer("/training/bar-middle.png",
										Layout.barX, -Layout.bottomHeight - 3);
								game.titlePainter.setGraphics(canvasBuffer
										.getImage().getGraphics());
								// The box is inset by padding on every side, with 2 extra px at
								// the top.
								game.titlePainter
										.drawBox(Strings.practiceHelpText, Layout.padding,
												Layout.padding + 2,
												screenWidth
														- (Layout.padding << 1),
												canvasBuffer.getHeight()
														- (Layout.padding << 1)
														- 2);
								// The returned offset is stored back, so the next scroll key
								// starts from it.
								scrollOffset = game.titlePainter
										.scrollTo(scrollOffset);
								game.titlePainter.flush();

								bottomImage = canvasBuffer.getImage();
								bottomDirty = false;
							}
							thirdPending = false;
						}
						phase++;
						practiceActive = false;
						break;
					}
				}
				}
				// Settings panel, entered at phase 5 by OK on the practice screen. Phases 5 and 6
				// advance once per frame; phase 7 stays put and is rebuilt after each key.
				if (quizActive) {
					switch(phase) {
					// Replaces the practice title with the mode title and the soft keys with OK
					// and back. cursorIndex is reset so the panel starts on the card-count row.
					case 5: {
						if(quizPending) {
							if(pendingLayout) {
							backgroundImage = null;
							canvasBuffer= null;
							canvasBuffer = new LayerBuffer(screenWidth,
									screenHeight);
							canvasBuffer.addLayer(
									"/training/practice-bg_01.png", 0, Layout.topY);
							canvasBuffer.addLayer(
									"/training/practice-bg_02.png", 0, Layout.middleY);
							canvasBuffer.addLayer(
									"/training/practice-bg_03.png", 0, Layout.bottomY);
							canvasBuffer.addLayer("/ScreenShot/basic.png", 0, 0);
							canvasBuffer.addLayer("/ScreenShot/basic2.png", 0,
									screenHeight - Layout.footerHeight);

							game.textPainter.setGraphics(canvasBuffer.getImage()
									.getGraphics());
							switch (selectedIndex) {
							case 0:
								game.textPainter.setText(Strings.modeTitle0);
								break;
							case 1:
								game.textPainter.setText(Strings.modeTitle1);
								break;
							case 2:
								game.textPainter.setText(Strings.modeTitle2);
								break;
							case 3:
								game.textPainter.setText(Strings.modeTitle3);
							}
							game.textPainter.drawAt(
									screenWidth - game.textPainter.getWidth()
											- Layout.padding, 0);
							game.textPainter.flush();

							game.titlePainter.setGraphics(canvasBuffer.getImage()
									.getGraphics());
							if (game.isRightToLeft()) {
								leftLabel = Strings.backKeyLabel;
								rightLabel = Strings.okKeyLabel;
							} else {
								leftLabel = Strings.okKeyLabel; 
								rightLabel = Strings.backKeyLabel;
							}
							labelY = screenHeight - Layout.footerHeight
									+ (Layout.footerHeight - game.titlePainter
											.getHeight()) / 2 + 2;
							game.titlePainter.drawAt(leftLabel, Layout.padding,
									labelY);
							game.titlePainter.setText(rightLabel);
							game.titlePainter.drawAt(screenWidth
									- game.titlePainter.getWidth()
									- Layout.padding, labelY);
							game.titlePainter.flush();

							backgroundImage = canvasBuffer.getImage();
							pendingLayout = false;
							cursorIndex = 0;
							}
							quizPending=false;
						}
						phase++;
						// With the later panel layers already built, this frame is the last one
						// that needs the settings builders.
						if(!quizSecondPending && !quizThirdPending) {
						    quizActive = false;
						}
						break;
					}
					case 6: {
						if(quizSecondPending) {
							// Same mode bar as practice phase 1 but without the arrows.
							if(barDirty) {
								canvasBuffer = null;
								barImage = null;
								canvasBuffer = new LayerBuffer(screenWidth,
										Layout.bottomHeight);
								canvasBuffer.addLayer("/training/practice-bg_02.png",
										0, 0);
								canvasBuffer.addLayer("/training/bar-middle.png",  Layout.barX,-3);
								game.textPainter.setGraphics(canvasBuffer.getImage()
										.getGraphics());
								switch (selectedIndex) {
								case 0:
									game.textPainter.setText(Strings.modeName0);
									break;
								case 1:
									game.textPainter.setText(Strings.modeName1);
									break;
								case 2:
									game.textPainter.setText(Strings.modeName2);
									break;
								case 3:
									game.textPainter.setText(Strings.modeName3);
									break;
								}
								game.textPainter.drawAt(
										(screenWidth - game.textPainter
												.getWidth()) / 2, (barHeight - game.textPainter
												.getHeight()) / 2 + 2 - 3);
								game.textPainter.flush();
								barImage = canvasBuffer.getImage();
								barDirty = false;
							}
							quizSecondPending=false;
						}
						phase++;
						if(!quizThirdPending) {
						    quizActive = false;
						}
						break;
					}
					// Two rows, card count and difficulty, with the bar-number highlight behind
					// the row under cursorIndex. itemY spaces the rows evenly: a 90 px band and 16
					// px text give (90 - 32) / 3 = 19, so rows sit at 19 and 19 + 35 = 54.
					case 7: {
						if(quizThirdPending) {
							if(bottomDirty) {
								bottomImage = null;
								canvasBuffer = null;
								canvasBuffer = new LayerBuffer (screenWidth,screenHeight
										- Layout.bottomY - Layout.footerHeight);
								canvasBuffer.addLayer("/training/practice-bg_03.png",
										0, 0);
								canvasBuffer.addLayer("/training/bar-middle.png",
										Layout.barX, -Layout.bottomHeight - 3);
								Image numberImage = ImageLoader
										.load("/training/bar-number.png");
								// Centres the number box in the right half of the screen; e.g.
								// width 240 and an 80 px box give 120 + 20 = 140.
								int numberX = screenWidth / 2
										+ (screenWidth / 2 - numberImage
												.getWidth()) / 2;
								int itemY = (canvasBuffer.getHeight() - (game.titlePainter
										.getHeight() << 1)) / 3;
								int numberYOffset = (game.titlePainter.getHeight() - numberImage
										.getHeight()) / 2;
								// Highlight y: row top plus cursorIndex row pitches (itemY plus
								// line height), shifted by the centring offsets and 2 px.
								canvasBuffer.addLayer(numberImage, numberX, itemY
										+ numberYOffset
										+ cursorIndex
										* (itemY + game.titlePainter.getHeight())
										+ (game.titlePainter.getHeight() - numberImage
												.getHeight()) / 2 + 2);
								Image arrowsImage = ImageLoader
										.load("/training/arrows.png");
								digitSprite = new Sprite(arrowsImage, Layout.arrowSize,
										Layout.arrowSize);
								digitSprite.setFrame(2);
								digitSprite.setPosition(numberX
										+ Layout.padding, itemY + numberYOffset
										+ cursorIndex
										* (itemY + game.titlePainter.getHeight()));
								// Arrows are drawn only on the cursor row. The left arrow is left
								// out at that row's minimum, 1 card or difficulty 1.
								if(cursorIndex==0) {
									if(cardCount!=1)
										digitSprite.paint(canvasBuffer.getImage().getGraphics());		
								}else {
									if(cursorIndex==1) {
										if(difficulty!=1)
											digitSprite.paint(canvasBuffer.getImage().getGraphics());
									}
								}
								digitSprite.setFrame(3);
								digitSprite.setPosition(numberX
										+ numberImage.getWidth() - Layout.padding
										- Layout.arrowSize, itemY + numberYOffset
										+ cursorIndex
										* (itemY + game.titlePainter.getHeight()));
								// The right arrow is left out at the row's maximum, 20 cards or
								// difficulty 5, the same limits handleKey() clamps to.
								if(cursorIndex==0) {
									if(cardCount!=20)
										digitSprite.paint(canvasBuffer.getImage().getGraphics());		
								}else {
									if(cursorIndex==1) {
										if(difficulty!=5)
											digitSprite.paint(canvasBuffer.getImage().getGraphics());		
									}
								}
								game.titlePainter.setGraphics(canvasBuffer.getImage().getGraphics());
								game.titlePainter.drawAt(Strings.cardCountLabel, Layout.padding, itemY);
								game.titlePainter.flush();
								game.titlePainter.drawAt(Strings.difficultyLabel, Layout.padding, itemY + (itemY + game.titlePainter.getHeight()));
								game.titlePainter.flush();
								game.textPainter.setGraphics(canvasBuffer.getImage().getGraphics());
								// Values sit right of the left arrow slot, on the same rows as
								// their labels.
								game.textPainter.drawAt(cardCount+"", numberX+Layout.padding+Layout.arrowSize+6, itemY + numberYOffset+1);
								game.textPainter.flush();
								game.textPainter.drawAt(difficulty+"", numberX+Layout.padding+Layout.arrowSize+6, itemY + numberYOffset+(itemY + game.titlePainter.getHeight()+1));
								game.textPainter.flush();							
								bottomImage = canvasBuffer.getImage();
								bottomDirty = false;
							}
							quizThirdPending=false;
						}
						
						// No phase++ here: phase 7 waits for a key, and each key re-arms the
						// rebuild flags.
						quizActive=false;
						break;
					}
					}
				}
				// Idle and hand-off steps of state 0 are checked every frame after the builders.
				switch (phase) {
				case 4: {
					// Phase 4 is the idle practice screen.
					GameCore.cardsActive = false;
					break;
				}
				
				case 8: {
					// Reached by OK on the settings panel: the round begins in state 1 phase 0.
					// bottomImage is null, so runSceneStep() builds the bottom reference grid
					// before the first deal.
					cursorIndex = 0;
					bottomImage = null;
					// The deck's mode is taken from the chosen index right before the round
					// starts.
					deck.mode = (byte) selectedIndex;
					state = 1;
					phase = 0;
					roundCounter = 0;
					GameCore.cardsActive = true;
					break;
				}
			}
				break;
			case 1:
				// All round steps live in runSceneStep().
				runSceneStep();
				break;

			// Result screen, composed into one full-screen image in phase 0; phase 1 is idle until
			// handleKey() leaves it.
			case 2: {
				switch (phase) {
				case 0: {
					canvasBuffer.clear();
					backgroundImage = null;
					bottomImage = null;
					// The band images are cleared so only the composed background is drawn.
					cardsImage = null;
					barImage = null;
					canvasBuffer = new LayerBuffer(screenWidth, screenHeight);
					canvasBuffer.addLayer("/training/practice-bg_01.png", 0, Layout.topY);
					canvasBuffer.addLayer("/training/practice-bg_02.png", 0, Layout.middleY);
					canvasBuffer.addLayer("/training/practice-bg_03.png", 0, Layout.bottomY);
					canvasBuffer.addLayer("/ScreenShot/basic.png", 0, 0);
					canvasBuffer.addLayer("/ScreenShot/basic2.png", 0,
							screenHeight - Layout.footerHeight);
					game.textPainter.setGraphics(canvasBuffer.getImage().getGraphics());
					switch (selectedIndex) {
					case 0:
						game.textPainter.setText(Strings.modeTitle0);
						break;
					case 1:
						game.textPainter.setText(Strings.modeTitle1);
						break;
					case 2:
						game.textPainter.setText(Strings.modeTitle2);
						break;
					case 3:
						game.textPainter.setText(Strings.modeTitle3);
					}
					game.textPainter.drawAt(screenWidth - game.textPainter.getWidth()- Layout.padding, 0);
					game.textPainter.flush();

					game.titlePainter.setGraphics(canvasBuffer.getImage().getGraphics());
					
					Image resultImage = ImageLoader.load("/training/characters.png");
					canvasBuffer.addLayer(resultImage, (screenWidth - resultImage.getWidth()) / 2,
							Layout.middleY - resultImage.getHeight());
					// barImage and barHeight here are locals hiding the fields; the barImage field
					// stays null, so the bar exists only inside the background.
					Image barImage = ImageLoader.load("/training/bar-middle.png");
					canvasBuffer.addLayer(barImage, Layout.barX, Layout.middleY - 3);
					int barHeight = barImage.getHeight();

					// Repeats the verdict from round phase 13; neither value nor the target
					// changes in between.
					if (value == deck.getTarget()) {
						game.textPainter.setText(Strings.correctText);
						game.textPainter.drawAt((screenWidth - game.textPainter.getWidth()) / 2,
								Layout.middleY + (barHeight - game.textPainter.getHeight()) / 2 + 2 - 3);
						game.textPainter.flush();
					} else {
						game.textPainter.setText(Strings.wrongText);
						game.textPainter.drawAt((screenWidth - game.textPainter.getWidth()) / 2,
								Layout.middleY + (barHeight - game.textPainter.getHeight()) / 2 + 2 - 3);
						game.textPainter.flush();
					}
					// rank comes from the static field, so after a wrong answer it still holds the
					// rank of the last correct answer, or 1 after a mode change.
					switch (rank) {
					case 1:
						game.titlePainter.setText(Strings.rankTitle1);
						break;
					case 2:
						game.titlePainter.setText(Strings.rankTitle2);
						break;
					case 3:
						game.titlePainter.setText(Strings.rankTitle3);
						break;
					case 4:
						game.titlePainter.setText(Strings.rankTitle4);
						break;
					case 5:
						game.titlePainter.setText(Strings.rankTitle5);
						break;
					}
					// Lines are centred on quarter marks of the bottom band: a 120 px band gives
					// itemY 30, and with 16 px text offset -8 puts line centres at bottomY + 30, +
					// 60 and + 90.
					int offset = -(game.titlePainter.getHeight() / 2);
					int itemY = (screenHeight - Layout.bottomY - Layout.footerHeight) / 4;
					game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
							Layout.bottomY + offset + itemY);
					game.titlePainter.flush();
					switch (rank) {
					case 1:
						game.titlePainter.setText(Strings.rank1FirstLine);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
								Layout.bottomY + offset + (itemY << 1));
						game.titlePainter.flush();
						game.titlePainter.setText(Strings.rank1SecondLine);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
								Layout.bottomY + offset + itemY * 3);
						game.titlePainter.flush();
						break;
					case 2:
						game.titlePainter.setText(Strings.rank2FirstLine);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
								Layout.bottomY + offset + (itemY << 1));
						game.titlePainter.flush();
						game.titlePainter.setText(Strings.rank2SecondLine);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
								Layout.bottomY + offset + itemY * 3);
						game.titlePainter.flush();
						break;
					case 3:
						game.titlePainter.setText(Strings.rank3FirstLine);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
								Layout.bottomY + offset + (itemY << 1));
						game.titlePainter.flush();
						game.titlePainter.setText(Strings.rank3SecondLine);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
								Layout.bottomY + offset + itemY * 3);
						game.titlePainter.flush();
						break;
					case 4:
						game.titlePainter.setText(Strings.rank4FirstLine);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
								Layout.bottomY + offset + (itemY << 1));
						game.titlePainter.flush();
						game.titlePainter.setText(Strings.rank4SecondLine);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,
								Layout.bottomY + offset + itemY * 3);
						game.titlePainter.flush();
						break;
					// Rank 5 has a single line under its title.
					case 5:
						game.titlePainter.setText(Strings.rank5Line);
						game.titlePainter.drawAt((screenWidth - game.titlePainter.getWidth()) / 2,Layout.bottomY + offset + (itemY << 1));
						game.titlePainter.flush();
						break;
					}
					// Left soft key confirms and goes back to practice; the right one replays a
					// round, swapped for right-to-left.
					if (game.isRightToLeft()) {
						leftLabel = Strings.retryKeyLabel;
						rightLabel = Strings.okKeyLabel; 
					} else {
						leftLabel = Strings.okKeyLabel;
						rightLabel = Strings.retryKeyLabel;
					}
					labelY = screenHeight - Layout.footerHeight
							+ (Layout.footerHeight - game.titlePainter.getHeight()) / 2 + 2;
					game.titlePainter.drawAt(leftLabel, Layout.padding, labelY);
					game.titlePainter.setText(rightLabel);
					game.titlePainter.drawAt(screenWidth - game.titlePainter.getWidth() - Layout.padding, labelY);
					game.titlePainter.flush();
					backgroundImage = canvasBuffer.getImage();
					phase++;
					break;
				}
				}
				break;
			}

			}
		}

		// Menu overlay, drawn over the frame just blitted.
		if (menuOpen) {
			try {
				// Loaded once on the first menu open and kept until dispose().
				if (tvImage == null) { 
					tvImage = Image.createImage("/tvScreen.png");
				}
				if (barSImage == null) {
					barSImage = Image.createImage("/training/bar-S.png");
				}
				if (soundIcon == null) {
					Image soundImage = Image.createImage("/Option/opt-sound.png");
					// opt-sound.png holds four frames stacked vertically.
					soundIcon = new Sprite(soundImage, soundImage.getWidth(),
							soundImage.getHeight() / 4);
				}
			} catch (IOException e) {
			}

			// Scan lines every 2 px dim the screen; inside the footer the line-- turns the step
			// into 1 px, so the footer is filled solid.
			graphics.setColor(40, 60, 90);
			for (int line = 0; line <= screenHeight; line += 2) {
				if (line > screenHeight - Layout.footerHeight) {
					line--;
				}
				graphics.drawLine(0, line, screenWidth, line);
			}

			// The TV frame is centred horizontally at the top of the cards band.
			int tvX = (screenWidth - tvImage.getWidth()) / 2;
			int tvY = Layout.topY;
			graphics.drawImage(tvImage, tvX, tvY, 20);

			if (scrolling) {
				game.titlePainter.setGraphics(graphics);
				// The help text fills the TV frame, inset twice the padding at the left and four
				// times the padding at the top; the scroll offset is stored back from scrollTo().
				game.titlePainter.drawBox(Strings.helpText, tvX + (Layout.padding << 1),
						tvY + (Layout.padding << 2), tvImage.getWidth()
								- (Layout.padding << 2),
						tvImage.getHeight() - (Layout.padding << 2));
				scrollOffset = game.titlePainter.scrollTo(scrollOffset);
				game.titlePainter.flush();
				if (game.isRightToLeft()) {
					leftLabel = Strings.backKeyLabel;
					rightLabel = Strings.altKeyLabel;
				} else {
					leftLabel = Strings.altKeyLabel;
					rightLabel = Strings.backKeyLabel;
				}
				labelY = screenHeight - Layout.footerHeight
						+ (Layout.footerHeight - game.titlePainter
								.getHeight()) / 2 + 2;
				game.titlePainter.drawAt(leftLabel, Layout.padding, labelY);
				game.titlePainter.setText(rightLabel);
				game.titlePainter
						.drawAt(
								screenWidth - game.titlePainter.getWidth()
										- Layout.padding, labelY);
				game.titlePainter.flush();
			} else {
				// extraY spreads the title and four items evenly over the TV frame height and is
				// clamped at 0 when they don't fit; e.g. a 200 px frame, 20 px title and 16 px
				// items give (200 - 20 - 64) / 6 = 19.
				int extraY = (tvImage.getHeight() - game.textPainter
						.getHeight() - (game.titlePainter.getHeight() << 2)) / 6;
				if (extraY < 0) {
					extraY = 0;
				}
				int itemY = 0;
				if (!confirming) {
					// The highlight bar is placed by cursorIndex using the same pitch, extraY plus
					// the item height, that the items below use.
					graphics.drawImage(barSImage,
							(Layout.width - barSImage.getWidth()) / 2, tvY
									+ extraY
									+ game.textPainter.getHeight() + (extraY + game.titlePainter.getHeight())
									* cursorIndex
									+ game.titlePainter.getHeight() / 2 + 2, 20);
					// itemY walks down the list: title, then help, sound, main menu and quit, each
					// a line height plus extraY apart.
					itemY = tvY + extraY;
					game.textPainter.setGraphics(graphics);
					game.textPainter.setText(Strings.menuTitle);
					game.textPainter.drawAt(
							(game.displayWidth - game.textPainter.getWidth()) / 2, itemY);
					game.textPainter.flush();
					itemY += game.textPainter.getHeight() + extraY;
					game.titlePainter.setGraphics(graphics);
					game.titlePainter.setText(Strings.menuItemHelp);
					game.titlePainter.drawAt(
							(game.displayWidth - game.titlePainter
									.getWidth()) / 2, itemY);
					game.titlePainter.flush();
					itemY += game.titlePainter.getHeight() + extraY;
					game.titlePainter.setText(Strings.menuItemSound);
					// The sound label starts a third of the way into the TV width left after two
					// label widths, shifted right by one line height; the icon goes to its right.
					int soundLabelX = tvX + (tvImage.getWidth() - (game.titlePainter
							.getWidth() << 1)) / 3 + game.titlePainter.getHeight();
					int soundLabelY = itemY;
					game.titlePainter.drawAt(soundLabelX, soundLabelY);
					int soundIconX = soundLabelX
							+ (screenWidth - (soundLabelX + game.titlePainter.getWidth() + tvX)) / 2;
					soundIcon.setPosition(soundIconX, soundLabelY);
					soundIcon.setFrame(soundMode);
					soundIcon.paint(graphics);
					game.titlePainter.flush();
					itemY += game.titlePainter.getHeight() + extraY;
					game.titlePainter.setText(Strings.menuItemMainMenu);
					game.titlePainter.drawAt(
							(game.displayWidth - game.titlePainter
									.getWidth()) / 2, itemY);
					game.titlePainter.flush();
					itemY += game.titlePainter.getHeight() + extraY;
					game.titlePainter.setText(Strings.menuItemQuit);
					game.titlePainter.drawAt(
							(game.displayWidth - game.titlePainter
									.getWidth()) / 2, itemY);
					game.titlePainter.flush();
					if (game.isRightToLeft()) {
						leftLabel = Strings.backKeyLabel;
						rightLabel = Strings.selectKeyLabel;
					} else {
						leftLabel = Strings.selectKeyLabel;
						rightLabel = Strings.backKeyLabel;
					}
					labelY = screenHeight - Layout.footerHeight
							+ (Layout.footerHeight - game.titlePainter
									.getHeight()) / 2 + 2;
					game.titlePainter.drawAt(leftLabel, Layout.padding, labelY);
					game.titlePainter.setText(rightLabel);
					game.titlePainter
							.drawAt(
									screenWidth - game.titlePainter.getWidth()
											- Layout.padding, labelY);
					game.titlePainter.flush();
				} else {
					// The confirmation replaces the list; its y is derived from screenWidth.
					game.titlePainter.setText(Strings.quitConfirmText);
					game.titlePainter.drawAt(
							(game.displayWidth - game.titlePainter
									.getWidth()) / 2, (screenWidth >> 1) - 22);
					game.titlePainter.flush();
					if (game.isRightToLeft()) {
						leftLabel = Strings.cancelKeyLabel;
						rightLabel = Strings.confirmKeyLabel;
					} else {
						leftLabel = Strings.confirmKeyLabel;
						rightLabel = Strings.cancelKeyLabel;
					}
					labelY = screenHeight - Layout.footerHeight
							+ (Layout.footerHeight - game.titlePainter
									.getHeight()) / 2 + 2;
					game.titlePainter.drawAt(leftLabel, Layout.padding, labelY);
					game.titlePainter.setText(rightLabel);
					game.titlePainter
							.drawAt(
									screenWidth - game.titlePainter.getWidth()
											- Layout.padding, labelY);
					game.titlePainter.flush();
				}
			}
		}
	}

	/**
	 * buildCardScene builds the top reference grid of cards for the chosen mode when
	 * cardsDirty is set. Mode 3 uses four rows and cards2; the others use three rows and
	 * cards1. Frame numbers in the sheets pick which card face is shown, and the label frames mark
	 * each row.
	 */
	private void buildCardScene() {
		// When cardsDirty is false the current cardsImage is kept, so this does nothing after the
		// first build for a mode.
		if (cardsDirty) {
			canvasBuffer = null;
			cardsImage = null;
			// Sized for the cards band and drawn by paint() at Layout.topY.
			canvasBuffer = new LayerBuffer(screenWidth, Layout.contentHeight);
			canvasBuffer.addLayer("/training/practice-bg_01.png", 0, 0);
			Image barImage = ImageLoader.load("/training/bar-S.png");
			int barX = (screenWidth - barImage.getWidth()) / 2;
			Image questionImage;
			if (selectedIndex == 3) {
				questionImage = ImageLoader.load("/training/cards2.png");
				// Four rows split the free height into five gaps; e.g. a 150 px band and 30 px
				// cards give (150 - 120) / 5 = 6, and a negative result clamps to 0.
				int spacingY;
				if ((spacingY = (Layout.contentHeight - (questionImage
						.getHeight() << 2)) / 5) < 0) {
					spacingY = 0;
				}
				// Each bar sits behind one row, offset down by half a card height.
				for (int y = 0; y < 4; y++) {
					canvasBuffer.addLayer(barImage, barX, spacingY
							+ y
							* (spacingY + questionImage.getHeight())
							+ questionImage.getHeight() / 2);
				}
				Image digitSheet = ImageLoader.load("/training/font1-S2.png");
				Image answerSheet = ImageLoader.load("/training/font2-S2.png");
				// The card-face sheet has 5 columns and 3 rows of frames; the label sheet is one
				// column of 5 frames.
				digitSprite = new Sprite(digitSheet, digitSheet.getWidth() / 5,
						digitSheet.getHeight() / 3);
				labelSprite = new Sprite(answerSheet,answerSheet.getWidth(),
						answerSheet.getHeight() / 5);
			} else {
				// Three rows split the free height into four gaps; e.g. 120 px and 30 px cards
				// give (120 - 90) / 4 = 7, with rows at 7, 44 and 81.
				questionImage = ImageLoader.load("/training/cards1.png");
				int spacingY;
				if ((spacingY = (Layout.contentHeight - questionImage
						.getHeight() * 3) / 4) < 0) {
					spacingY = 0;
				}
				for (int y = 0; y < 3; y++) {
					canvasBuffer.addLayer(barImage, barX, spacingY
							+ y
							* (spacingY + questionImage.getHeight())
							+ questionImage.getHeight() / 2);
				}
				Image digitSheet = ImageLoader.load("/training/font1-S1.png");
				Image answerSheet = ImageLoader.load("/training/font2-S1.png");				
				digitSprite = new Sprite(digitSheet, digitSheet.getWidth() / 5,
						digitSheet.getHeight() / 3);	
				labelSprite = new Sprite(answerSheet,answerSheet.getWidth(),
						answerSheet.getHeight() / 5);
			}
			// cardGapX, cardY, the offsets and col are declared in case 0 and reused by later
			// cases, since a switch body is one scope. This cardY is that local and hides the
			// field cardY, which is not changed here.
			switch (selectedIndex) {
			case 0:
				// Cards are 1 px apart, and each row starts at the bar's x.
				int cardGapX = questionImage.getWidth() + 1;
				int cardY = (Layout.contentHeight - questionImage
						.getHeight() * 3) / 4;			
				// Digit frames are centred on each card.
				int digitXOffset = (questionImage.getWidth() - digitSprite
						.getWidth()) / 2;
				int digitYOffset = (questionImage.getHeight() - digitSprite
						.getHeight()) / 2;
				int col;
				for (col = 0; col < 5; col++) {
					canvasBuffer.addLayer(questionImage,barX
							+ col * cardGapX,	cardY);
					// Row 1 shows frames 1 to 5.
					digitSprite.setFrame(col + 1);
					digitSprite.setPosition(barX
							+ digitXOffset + col * cardGapX, cardY
							+ digitYOffset);
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				// Row 2 is one pitch down: cardY plus (cardY + card height).
				for (col = 0; col < 3; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight()));
					// Row 2 shows frames 6 to 8.
					digitSprite.setFrame(col + 6);
					digitSprite.setPosition(barX + digitXOffset
							+ col * cardGapX, cardY + digitYOffset
							+ (cardY + questionImage.getHeight()));
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				// Row 3 is two pitches down; << binds looser than +, so the term is (cardY +
				// height) * 2.
				for (col = 0; col < 5; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight() << 1));
					// Row 3 shows frames 9 to 12 and then frame 0 in the fifth slot.
					if (col != 4) {
						digitSprite.setFrame(col + 9);
					} else {
						digitSprite.setFrame(0);
					}
					digitSprite
							.setPosition(barX + digitXOffset + col
									* cardGapX, cardY + digitYOffset
									+ (cardY + questionImage.getHeight() << 1));
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				// Row labels: the right column gets frames 3, 2 and 3 for rows 1 to 3, and a
				// second column one label width further left holds frame 0 on row 1 and frame 1 on
				// row 3.
				labelSprite.setFrame(3);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY + digitYOffset);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(2);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY + digitYOffset
						+ (cardY + questionImage.getHeight()));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(3);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY
						+ digitYOffset + (cardY + questionImage.getHeight() << 1));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(0);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(1);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset + (cardY + questionImage.getHeight() << 1));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				break;
			// Mode 1 differs from mode 0 only in row lengths: 6 cards (frames 1 to 6), then 2
			// (frames 7 and 8), then the same third row and labels.
			case 1:
				cardGapX = questionImage.getWidth() + 1;
				cardY = (Layout.contentHeight - questionImage
						.getHeight() * 3) / 4;

				digitXOffset = (questionImage.getWidth() - digitSprite
						.getWidth()) / 2;
				digitYOffset = (questionImage.getHeight() - digitSprite
						.getHeight()) / 2;
				
				for (col = 0; col < 6; col++) {
					canvasBuffer.addLayer(questionImage,barX
							+ col * cardGapX, cardY);
					digitSprite.setFrame(col + 1);
					digitSprite.setPosition(barX
							+ digitXOffset + col * cardGapX, cardY + digitYOffset);
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				for (col = 0; col < 2; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight()));
					digitSprite.setFrame(col + 7);
					digitSprite.setPosition(barX + digitXOffset
							+ col * cardGapX, cardY + digitYOffset
							+ (cardY + questionImage.getHeight()));
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				for (col = 0; col < 5; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight() << 1));
					if (col != 4) {
						digitSprite.setFrame(col + 9);
					} else {
						digitSprite.setFrame(0);
					}
					digitSprite
							.setPosition(barX + digitXOffset + col
									* cardGapX, cardY + digitYOffset
									+ (cardY + questionImage.getHeight() << 1));
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				
				labelSprite.setFrame(3);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY + digitYOffset);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(2);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY + digitYOffset
						+ (cardY + questionImage.getHeight()));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(3);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY
						+ digitYOffset + (cardY + questionImage.getHeight() << 1));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(0);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(1);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset + (cardY + questionImage.getHeight() << 1));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				break;
			// Mode 2 rows: frames 2 to 6; then 0, 1, 7, 8; then 9 to 12. Labels match mode 0.
			case 2:
				cardGapX = questionImage.getWidth() + 1;
				cardY = (Layout.contentHeight - questionImage
						.getHeight() * 3) / 4;			
				digitXOffset = (questionImage.getWidth() - digitSprite
						.getWidth()) / 2;
				digitYOffset = (questionImage.getHeight() - digitSprite
						.getHeight()) / 2;
				for (col = 0; col < 5; col++) {
					canvasBuffer.addLayer(questionImage,barX
							+ col * cardGapX, cardY);
					digitSprite.setFrame(col + 2);
					digitSprite.setPosition(barX
							+ digitXOffset + col * cardGapX, cardY + digitYOffset);
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				for (col = 0; col < 4; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight()));
					// col 0 and 1 give frames 0 and 1; col 2 and 3 give 7 and 8.
					if (col < 2) {
						digitSprite.setFrame(col);
					} else {
						digitSprite.setFrame(col + 5);
					}
					digitSprite.setPosition(barX + digitXOffset
							+ col * cardGapX, cardY + digitYOffset
							+ (cardY + questionImage.getHeight()));
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				for (col = 0; col < 4; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight() << 1));
					digitSprite.setFrame(col + 9);
					digitSprite
							.setPosition(barX + digitXOffset + col
									* cardGapX, cardY + digitYOffset
									+ (cardY + questionImage.getHeight() << 1));
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				labelSprite.setFrame(3);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY + digitYOffset);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(2);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY + digitYOffset
						+ (cardY + questionImage.getHeight()));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(3);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY
						+ digitYOffset + (cardY + questionImage.getHeight() << 1));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(0);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(1);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset + (cardY + questionImage.getHeight() << 1));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				break;				
			// Mode 3 uses four rows with the five-gap spacing. Rows show frames 3 and 4; then 1,
			// 2, 5, 6; then 7, 8, 0; then 9 to 12.
			case 3:
				cardGapX = questionImage.getWidth() + 1;
				cardY = (Layout.contentHeight - (questionImage
						.getHeight() << 2)) / 5;
				digitXOffset = (questionImage.getWidth() - digitSprite
						.getWidth()) / 2;
				digitYOffset = (questionImage.getHeight() - digitSprite
						.getHeight()) / 2;
				for (col = 0; col < 2; col++) {
					canvasBuffer.addLayer(questionImage,barX
							+ col * cardGapX, cardY);
					digitSprite.setFrame(col + 3);
					digitSprite.setPosition(barX
							+ digitXOffset + col * cardGapX, cardY + digitYOffset);
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				for (col = 0; col < 4; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight()));
					if (col < 2) {
						digitSprite.setFrame(col + 1);
					} else {
						digitSprite.setFrame(col + 3);
					}
					digitSprite.setPosition(barX + digitXOffset
							+ col * cardGapX, cardY + digitYOffset
							+ (cardY + questionImage.getHeight()));
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				for (col = 0; col < 3; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight() << 1));
					if (col < 2) {
						digitSprite.setFrame(col + 7);
					} else {
						digitSprite.setFrame(0);
					}
					digitSprite
							.setPosition(barX + digitXOffset + col
									* cardGapX, cardY + digitYOffset
									+ (cardY + questionImage.getHeight() << 1));
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				// Row 4 is three pitches down, written as (cardY + height) * 3.
				for (col = 0; col < 4; col++) {
					canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
							cardY
									+ (cardY + questionImage.getHeight())
									* 3);
					digitSprite.setFrame(col + 9);
					digitSprite.setPosition(barX + digitXOffset
							+ col * cardGapX, cardY + digitYOffset
							+ (cardY + questionImage.getHeight()) * 3);
					digitSprite.paint(canvasBuffer.getImage().getGraphics());
				}
				// Right-column labels for rows 1 to 4 use frames 4, 3, 2 and 4.
				labelSprite.setFrame(4);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY + digitYOffset);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(3);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY + digitYOffset
						+ (cardY + questionImage.getHeight()));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(2);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY
						+ digitYOffset + (cardY + questionImage.getHeight() << 1));
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(4);
				labelSprite.setPosition(screenWidth
						- Layout.padding - labelSprite.getWidth(), cardY
						+ digitYOffset + (cardY + questionImage.getHeight()) * 3);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				// Of the second-column labels, frame 0 on row 1 and frame 1 on row 4 are painted.
				labelSprite.setFrame(0);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				labelSprite.setFrame(0);
				labelSprite.setPosition(178, 43);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset + (cardY + questionImage.getHeight()));
				labelSprite.setFrame(1);
				labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), cardY + digitYOffset + (cardY + questionImage.getHeight()) * 3);
				labelSprite.paint(canvasBuffer.getImage().getGraphics());
				break;	
			}
			// paint() draws this image; cardsDirty stays false until a key or round phase 7 sets
			// it again.
			cardsImage = canvasBuffer.getImage();
			cardsDirty = false;
		}
	}

	/**
	 * Runs one round step per paint() call. Phases 0 to 2 build the round screen, 3 deals a card
	 * and 5 animates it, looping back to 1 until cardCount cards are dealt; 6 to 11 build the
	 * answer screen, 12 waits for the answer, 13 judges it and 14 slides the card away. Phases 12
	 * and 14 stay until handleKey() moves on.
	 */
	private void runSceneStep() {
		switch (phase) {
		// Round start: the cards band is cleared to its plain background and the full-screen
		// background is rebuilt with the mode title and the round soft keys.
		case 0: {
			cardsImage = null;
			bottomImage = null;
			canvasBuffer = null;
			canvasBuffer = new LayerBuffer(screenWidth, Layout.contentHeight);
			canvasBuffer.addLayer("/training/practice-bg_01.png", 0, 0);
			cardsImage = canvasBuffer.getImage();
			// characters.png is loaded once and kept until the answer is confirmed in phase 14.
			if (charactersImage == null) {
				charactersImage = ImageLoader.load("/training/characters.png");
			}

			digitSprite = null;
			labelSprite = null;
			backgroundImage = null;
			canvasBuffer = null;
			// Each round starts with the bottom reference grid hidden.
			toggled = false;
			canvasBuffer = new LayerBuffer(screenWidth, screenHeight);
			canvasBuffer.addLayer("/ScreenShot/basic.png", 0, 0);
			canvasBuffer.addLayer("/training/practice-bg_01.png", 0, Layout.topY);
			canvasBuffer.addLayer("/training/practice-bg_02.png", 0, Layout.middleY);
			canvasBuffer.addLayer("/training/practice-bg_03.png", 0, Layout.bottomY);
			canvasBuffer.addLayer("/ScreenShot/basic2.png", 0, screenHeight
					- Layout.footerHeight);
			// The middle bar is baked into the background; the per-card text goes into barImage
			// over it.
			canvasBuffer.addLayer("/training/bar-middle.png", Layout.barX, Layout.middleY
					- 3);

			game.textPainter.setGraphics(canvasBuffer.getImage().getGraphics());
			switch (selectedIndex) {
			case 0:
				game.textPainter.setText(Strings.modeTitle0);
				break;
			case 1:
				game.textPainter.setText(Strings.modeTitle1);
				break;
			case 2:
				game.textPainter.setText(Strings.modeTitle2);
				break;
			case 3:
				game.textPainter.setText(Strings.modeTitle3);
			}
			game.textPainter.drawAt(
					screenWidth - game.textPainter.getWidth()
					- Layout.padding, 0);
			game.textPainter.flush();

			game.titlePainter.setGraphics(canvasBuffer.getImage()
					.getGraphics());
			if (game.isRightToLeft()) {
				leftLabel = Strings.menuKeyLabel;
				rightLabel = Strings.sceneStartKeyLabel;
			} else {
				leftLabel = Strings.sceneStartKeyLabel;
				rightLabel = Strings.menuKeyLabel;
			}
			labelY = screenHeight
			- Layout.footerHeight
			+ (Layout.footerHeight - game.titlePainter
					.getHeight()) / 2 + 2;
			game.titlePainter.drawAt(leftLabel, Layout.padding, labelY);
			game.titlePainter.setText(rightLabel);
			game.titlePainter.drawAt(screenWidth
					- game.titlePainter.getWidth()
					- Layout.padding, labelY);
			game.titlePainter.flush();
			backgroundImage = canvasBuffer.getImage();
			canvasBuffer = null;
			phase++;
			break;
		}
		case 1: {
			barImage = null;
			canvasBuffer = null;
			canvasBuffer = new LayerBuffer(screenWidth, Layout.bottomHeight);
			canvasBuffer.addLayer("/training/practice-bg_02.png", 0, 0);
			canvasBuffer.addLayer("/training/bar-middle.png", Layout.barX, -3);
			game.textPainter.setGraphics(canvasBuffer.getImage().getGraphics());
			// Bar text is the 1-based card number and the round length; e.g. the third of five
			// cards shows 3, the separator, then 5.
			game.textPainter.setText((roundCounter + 1) + Strings.roundSeparator
					+ cardCount);
			game.textPainter.drawAt(
					(screenWidth - game.textPainter.getWidth()) / 2,
					(barHeight - game.textPainter.getHeight()) / 2 + 2 - 3);
			game.textPainter.flush();
			barImage = canvasBuffer.getImage();
			// The reference grid is built once per round, so later cards skip straight to dealing.
			if (bottomImage == null) {
				phase++;
			} else {
				phase = 3;
			}
			break;
		}
		// Reference grid for the bottom band: the same card layout as buildCardScene(), but always
		// from cards2 and the S2 sheets, with the footer and its soft keys baked in.
		case 2: {
			if (bottomImage == null) {
				// Height between bottomY and the footer. The buffer adds the footer height, so
				// drawn at bottomY its footer strip lands at screenHeight - footerHeight.
				int bottomLabelTopY = screenHeight - Layout.bottomY - Layout.footerHeight;
				canvasBuffer = null;
				canvasBuffer = new LayerBuffer(screenWidth, bottomLabelTopY
						+ Layout.footerHeight);

				canvasBuffer.addLayer("/training/practice-bg_03.png", 0, 0);
				canvasBuffer.addLayer("/training/bar-middle.png",
						Layout.barX, -Layout.bottomHeight - 3);
				Image questionImage = ImageLoader.load("/training/cards2.png");
				Image barImage = ImageLoader.load("/training/bar-S.png");
				int barX = (screenWidth - barImage.getWidth()) / 2;
				// Mode 3 gets four rows with five gaps and bars 2 px higher; the other modes get
				// three rows with four gaps.
				if (selectedIndex == 3) {
					int spacingY;
					if ((spacingY = (bottomLabelTopY - (questionImage
							.getHeight() << 2)) / 5) < 0) {
						spacingY = 0;
					}
					for (int i = 0; i < 4; i++) {
						canvasBuffer.addLayer(barImage, barX,
								spacingY + i
										* (spacingY + questionImage.getHeight())
										+ questionImage.getHeight() / 2 - 2);
					}
				} else {
					int spacingY;
					if ((spacingY = (bottomLabelTopY - questionImage
							.getHeight() * 3) / 4) < 0) {
						spacingY = 0;
					}
					for (int y = 0; y < 3; y++) {
						canvasBuffer.addLayer(barImage, barX,
								spacingY + y
										* (spacingY + questionImage.getHeight())
										+ questionImage.getHeight() / 2);
					}
				}
				if (digitSprite != null) {
					digitSprite = null;
				}
				Image digitSheet = ImageLoader.load("/training/font1-S2.png");
				digitSprite = new Sprite(digitSheet, digitSheet.getWidth() / 5,
						digitSheet.getHeight() / 3);
				if (labelSprite != null) {
					labelSprite = null;
				}
				Image answerSheet = ImageLoader.load("/training/font2-S2.png");
				labelSprite = new Sprite(answerSheet,answerSheet.getWidth(),
						answerSheet.getHeight() / 5);
				int cardGapX = questionImage.getWidth() + 1;
				// Unclamped three-row spacing for modes 0 to 2; mode 3 recomputes its own below.
				int spacingY = (bottomLabelTopY - questionImage
						.getHeight() * 3) / 4;
				int digitXOffset = (questionImage.getWidth() - digitSprite
						.getWidth()) / 2;
				int digitYOffset = (questionImage.getHeight() - digitSprite
						.getHeight()) / 2;
				int col;
				switch (selectedIndex) {
				// Same frames and label layout as mode 0 of buildCardScene(), with spacingY in
				// place of cardY.
				case 0:
					for (col = 0; col < 5; col++) {
						canvasBuffer.addLayer(questionImage, barX
								+ col * cardGapX, spacingY);
						digitSprite.setFrame(col + 1);
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY
										+ digitYOffset);
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}
					for (col = 0; col < 3; col++) {
						canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
								spacingY
										+ (spacingY + questionImage.getHeight()));
						digitSprite.setFrame(col + 6);
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY
										+ digitYOffset
										+ (spacingY + questionImage.getHeight()));
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}
					for (col = 0; col < 5; col++) {
						canvasBuffer.addLayer(questionImage, barX
								+ col * cardGapX, spacingY
								+ (spacingY + questionImage.getHeight() << 1));
						if (col != 4) {
							digitSprite.setFrame(col + 9);
						} else {
							digitSprite.setFrame(0);
						}
						digitSprite
								.setPosition(barX + digitXOffset + col
										* cardGapX, spacingY + digitYOffset
										+ (spacingY + questionImage.getHeight() << 1));
						digitSprite.paint(canvasBuffer.getImage()
								.getGraphics());
					}
					labelSprite.setFrame(3);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(2);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight()));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(3);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight() << 1));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(0);
					labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), spacingY + digitYOffset);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(1);
					labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), spacingY + digitYOffset + (spacingY + questionImage.getHeight() << 1));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					break;
				// Same frames and label layout as mode 1 of buildCardScene().
				case 1:
					for (col = 0; col < 6; col++) {
						canvasBuffer.addLayer(questionImage, barX
								+ col * cardGapX, spacingY);
						digitSprite.setFrame(col + 1);
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY
										+ digitYOffset);
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}
					for (col = 0; col < 2; col++) {
						canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
								spacingY
										+ (spacingY + questionImage.getHeight()));
						digitSprite.setFrame(col + 7);
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY
										+ digitYOffset
										+ (spacingY + questionImage.getHeight()));
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}
					for (col = 0; col < 5; col++) {
						canvasBuffer.addLayer(questionImage, barX
								+ col * cardGapX, spacingY
								+ (spacingY + questionImage.getHeight() << 1));
						if (col != 4) {
							digitSprite.setFrame(col + 9);
						} else {
							digitSprite.setFrame(0);
						}
						digitSprite
								.setPosition(barX + digitXOffset + col
										* cardGapX, spacingY + digitYOffset
										+ (spacingY + questionImage.getHeight() << 1));
						digitSprite.paint(canvasBuffer.getImage()
								.getGraphics());
					}

					labelSprite.setFrame(3);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(2);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight()));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(3);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight() << 1));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(0);
					labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), spacingY + digitYOffset);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(1);
					labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), spacingY + digitYOffset + (spacingY + questionImage.getHeight() << 1));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());

					break;
				// Same frames and label layout as mode 2 of buildCardScene().
				case 2:
					for (col = 0; col < 5; col++) {
						canvasBuffer.addLayer(questionImage,barX
								+ col * cardGapX, spacingY);
						digitSprite.setFrame(col + 2);
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY
										+ digitYOffset);
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}
					for (col = 0; col < 4; col++) {
						canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
								spacingY
										+ (spacingY + questionImage.getHeight()));
						if (col < 2) {
							digitSprite.setFrame(col);
						} else {
							digitSprite.setFrame(col + 5);
						}
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY
										+ digitYOffset
										+ (spacingY + questionImage.getHeight()));
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}
					for (col = 0; col < 4; col++) {
						canvasBuffer.addLayer(questionImage, barX
								+ col * cardGapX, spacingY
								+ (spacingY + questionImage.getHeight() << 1));
						digitSprite.setFrame(col + 9);
						digitSprite
								.setPosition(barX + digitXOffset + col
										* cardGapX, spacingY + digitYOffset
										+ (spacingY + questionImage.getHeight() << 1));
						digitSprite.paint(canvasBuffer.getImage()
								.getGraphics());
					}

					labelSprite.setFrame(3);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(2);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight()));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(3);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight() << 1));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(0);
					labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), spacingY + digitYOffset);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(1);
					labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), spacingY + digitYOffset + (spacingY + questionImage.getHeight() << 1));
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					break;
				// Mode 3 rows sit 2 px above the computed positions, as its bars do.
				case 3:
					cardGapX = questionImage.getWidth() + 1;
					spacingY = (bottomLabelTopY - (questionImage
							.getHeight() << 2)) / 5;
					digitXOffset = (questionImage.getWidth() - digitSprite
							.getWidth()) / 2;
					digitYOffset = (questionImage.getHeight() - digitSprite
							.getHeight()) / 2;
					for (col = 0; col < 2; col++) {
						canvasBuffer.addLayer(questionImage,barX
								+ col * cardGapX, spacingY - 2);
						digitSprite.setFrame(col + 3);
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY + digitYOffset - 2);
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}
					for (col = 0; col < 4; col++) {
						canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
								spacingY
										+ (spacingY + questionImage.getHeight()) - 2);
						if (col < 2) {
							digitSprite.setFrame(col + 1);
						} else {
							digitSprite.setFrame(col + 3);
						}
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY
										+ digitYOffset
										+ (spacingY + questionImage.getHeight()) - 2);
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}
					for (col = 0; col < 3; col++) {
						canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
								spacingY
										+ (spacingY + questionImage.getHeight() << 1) - 2);
						if (col < 2) {
							digitSprite.setFrame(col + 7);
						} else {
							digitSprite.setFrame(0);
						}
						digitSprite
								.setPosition(barX + digitXOffset + col
										* cardGapX, spacingY + digitYOffset
										+ (spacingY + questionImage.getHeight() << 1) - 2);
						digitSprite.paint(canvasBuffer.getImage()
								.getGraphics());
					}
					for (col = 0; col < 4; col++) {
						canvasBuffer.addLayer(questionImage, barX + col * cardGapX,
								spacingY
										+ (spacingY + questionImage.getHeight())
										* 3 - 2);
						digitSprite.setFrame(col + 9);
						digitSprite.setPosition(barX
								+ digitXOffset + col * cardGapX, spacingY
										+ digitYOffset
										+ (spacingY + questionImage.getHeight()) * 3 - 2);
						digitSprite
								.paint(canvasBuffer.getImage().getGraphics());
					}

					labelSprite.setFrame(4);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset - 2);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(3);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight()) - 2);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(2);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight() << 1) - 2);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(4);
					labelSprite.setPosition(screenWidth
							- Layout.padding - labelSprite.getWidth(), spacingY
							+ digitYOffset
							+ (spacingY + questionImage.getHeight()) * 3 - 2);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(0);
					labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), spacingY + digitYOffset - 2);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					labelSprite.setFrame(1);
					labelSprite.setPosition(screenWidth - Layout.padding - (labelSprite.getWidth() << 1), spacingY + digitYOffset + (spacingY + questionImage.getHeight()) * 3 - 2);
					labelSprite.paint(canvasBuffer.getImage().getGraphics());
					break;
				default:
					break;
				}
				// Both sprites are released; phase 5 reloads the digit sheet it needs.
				digitSprite = null;
				labelSprite = null;
				game.titlePainter.setGraphics(canvasBuffer.getImage()
						.getGraphics());
				// The footer strip is added at bottomLabelTopY before the soft-key labels are
				// drawn over it.
				canvasBuffer.addLayer("/ScreenShot/basic2.png", 0,
						bottomLabelTopY);
				if (game.isRightToLeft()) {
					leftLabel = Strings.menuKeyLabel;
					rightLabel = Strings.cardsKeyLabel;
				} else {
					leftLabel = Strings.cardsKeyLabel;
					rightLabel = Strings.menuKeyLabel;
				}
				labelY = bottomLabelTopY
				+ (Layout.footerHeight - game.titlePainter.getHeight()) / 2 + 2;
				game.titlePainter.drawAt(leftLabel, Layout.padding, labelY);
				game.titlePainter.setText(rightLabel);
				game.titlePainter.drawAt(screenWidth
						- game.titlePainter.getWidth()
						- Layout.padding, labelY);
				game.titlePainter.flush();
				bottomImage = canvasBuffer.getImage();

			}
			phase++;
			break;
		}
		// Deal: plays the projector sound if on, takes a card from the deck and resets the deck
		// when it runs empty, then places the white card at the right edge, a third of the way
		// down the cards band.
		case 3: {
			if (game.soundOn) soundPlayer.play(0);
			deck.deal();
			if (deck.isEmpty()) {
				deck.reset();
			}
			// cardX must start at screenWidth, because phase 5 recognises the rest position by
			// exact equality with screenWidth - 2 * cardStep.
			cardX = screenWidth;
			cardY = Layout.contentHeight / 3;
			if (cardImage != null) {
				cardImage = null;
			}
			cardImage = ImageLoader.load("/training/card-white.png");

			// holdFrames is the number of frames the card holds still, so a higher difficulty
			// gives a shorter look. Difficulty 1 gives 30 frames and difficulty 5 gives 6. Any
			// value outside 1..5 keeps the previous holdFrames.
			switch (difficulty) {
			case 1:
				holdFrames = 30;
				break;
			case 2:
				holdFrames = 24;
				break;
			case 3:
				holdFrames = 18;
				break;
			case 4:
				holdFrames = 12;
				break;
			case 5:
				holdFrames = 6;

			}

			// Phase 4 is skipped; phase 5 runs the slide.
			frameCounter = 0;
			digitSprite = null;
			phase = 5;

			break;
		}

		case 5: {
			// The frame delay is set to 10 on every animation frame.
			game.setFrameDelay(10);
			if (digitSprite == null) {
				Image digitSheet = ImageLoader.load("/training/font1-S1.png");
				digitSprite = new Sprite(digitSheet, digitSheet.getWidth() / 5,
						digitSheet.getHeight() / 3);
			}
			// The box size comes from the first digit sprite and is kept afterwards.
			if (cardWidth == -1) {
				cardWidth = digitSprite.getWidth();
			}
			if (cardHeight == -1) {
				cardHeight = digitSprite.getHeight();
			}

			// The frame is the dealt card divided by 4, so the four cards of a rank show the same
			// image.
			digitSprite.setFrame(deck.getCard() / 4);
			// Two steps bring the card from screenWidth to rest at screenWidth - 2 * cardStep;
			// e.g. width 240 and a 40 px box give (240 - 100) / 2 = 70, so x goes 240, 170 and
			// rests at 100.
			cardStep = (screenWidth - (screenWidth - cardWidth) / 2) / 2;
			// The card slides in, stays for holdFrames frames, then slides out
			if (cardX != screenWidth - (cardStep << 1)
					&& cardX > -cardImage.getWidth()) {
				cardX -= cardStep;
			} else if (cardX == screenWidth - (cardStep << 1)) {
				// The pre-increment means the card holds for exactly holdFrames frames before the
				// step that takes it off the rest position; after that step the first branch
				// carries it off screen.
				if (++frameCounter == holdFrames) {
					cardX -= cardStep;
				}
			} else {
				// The card has left the screen: the next card starts from phase 1, or the answer
				// screen follows once roundCounter reaches cardCount, with the bottom band cleared
				// for the help panel.
				frameCounter = 0;
				phase = 1;
				roundCounter++;
				if (roundCounter == cardCount) {
					phase = 6;
					bottomImage = null;
					digitSprite = null;
				}

			}
			break;
		}

		// Answer-screen background with the end-of-round soft keys, and a bar showing the
		// rounds-done text.
		case 6: {
			backgroundImage = null;
			canvasBuffer = null;
			canvasBuffer = new LayerBuffer(screenWidth, screenHeight);
			canvasBuffer.addLayer("/ScreenShot/basic.png", 0, 0);
			canvasBuffer.addLayer("/training/practice-bg_01.png", 0, Layout.topY);
			canvasBuffer.addLayer("/training/practice-bg_02.png", 0, Layout.middleY);
			canvasBuffer.addLayer("/training/practice-bg_03.png", 0, Layout.bottomY);
			canvasBuffer.addLayer("/ScreenShot/basic2.png", 0, screenHeight - Layout.footerHeight);

			game.textPainter.setGraphics(canvasBuffer.getImage().getGraphics());
			switch (selectedIndex) {
			case 0:
				game.textPainter.setText(Strings.modeTitle0);
				break;
			case 1:
				game.textPainter.setText(Strings.modeTitle1);
				break;
			case 2:
				game.textPainter.setText(Strings.modeTitle2);
				break;
			case 3:
				game.textPainter.setText(Strings.modeTitle3);
			}
			game.textPainter.drawAt(screenWidth - game.textPainter.getWidth() - Layout.padding, 0);
			game.textPainter.flush();
			
			game.titlePainter.setGraphics(canvasBuffer.getImage().getGraphics());
			if (game.isRightToLeft()) {
				leftLabel = Strings.menuKeyLabel;
				rightLabel = Strings.sceneEndKeyLabel;
			} else {
				leftLabel = Strings.sceneEndKeyLabel;
				rightLabel = Strings.menuKeyLabel;
			}
			labelY = screenHeight - Layout.footerHeight + (Layout.footerHeight - game.titlePainter.getHeight()) / 2 + 2;
			game.titlePainter.drawAt(leftLabel, Layout.padding, labelY);
			game.titlePainter.setText(rightLabel);
			game.titlePainter.drawAt(screenWidth - game.titlePainter.getWidth() - Layout.padding, labelY);
			game.titlePainter.flush();

			backgroundImage = canvasBuffer.getImage();
			barImage = null;
			canvasBuffer = null;

			canvasBuffer = new LayerBuffer(screenWidth, Layout.bottomHeight);
			canvasBuffer.addLayer("/training/practice-bg_02.png", 0, 0);
			canvasBuffer.addLayer("/training/bar-middle.png", Layout.barX, -3);
			game.textPainter.setGraphics(canvasBuffer.getImage().getGraphics());
			game.textPainter.setText(Strings.roundsDoneText);
			game.textPainter.drawAt((screenWidth - game.textPainter.getWidth()) / 2, (barHeight - game.textPainter.getHeight()) / 2 + 2 - 3);
			game.textPainter.flush();

			barImage = canvasBuffer.getImage();
			phase++;
			break;
		}

		case 7: {
			// Puts the card back at the right edge for its slide in phase 10 and marks the cards
			// band and bottom panel dirty.
			cardX = screenWidth;
			cardsDirty = true;
			bottomDirty = true;
			cardImage = null;
			phase++;

			break;
		}

		case 8: {
			// The answer starts at 0. Keys in phase 12 return to phases 9 to 11, not here, so the
			// answer survives those rebuilds.
			value = 0;
			phase++;
			break;
		}
		case 9: {
			// The bottom band shows the help text, rebuilt when a scroll key set bottomDirty.
			if (bottomDirty) {
				bottomImage = null;
				canvasBuffer = null;
				
				int bottomLabelTopY = screenHeight - Layout.bottomY - Layout.footerHeight;
				canvasBuffer = new LayerBuffer(screenWidth, bottomLabelTopY);

				canvasBuffer.addLayer("/training/practice-bg_03.png", 0, 0);
				canvasBuffer.addLayer("/training/bar-middle.png",Layout.barX, -Layout.bottomHeight - 3);

				game.titlePainter.setGraphics(canvasBuffer.getImage().getGraphics());
				game.titlePainter.drawBox(Strings.helpText, Layout.padding, Layout.padding + 2, screenWidth - (Layout.padding << 1),
						bottomLabelTopY- (Layout.padding << 1) - 2);
				scrollOffset = game.titlePainter.scrollTo(scrollOffset);
				game.titlePainter.flush();

				bottomImage = canvasBuffer.getImage();
				bottomDirty = false;
			}
			phase++;
			break;
		}

		// Each frame rebuilds the plain cards band and slides the black card one cardStep left
		// until it reaches rest x. A left or right key returns here with the card already at rest,
		// so that pass only refreshes the band.
		case 10: {
			cardsImage = null;
			canvasBuffer = null;
			canvasBuffer = new LayerBuffer(screenWidth, Layout.contentHeight);
			canvasBuffer.addLayer("/training/practice-bg_01.png", 0, 0);
			cardsImage = canvasBuffer.getImage();
			if (cardImage == null) {
				cardImage = ImageLoader.load("/training/card-black.png");
			}
			if (cardX != screenWidth - (cardStep << 1)
					&& cardX > -cardImage.getWidth()) {
				cardX -= cardStep;
			} else {
				phase++;
			}
			break;
		}

		// Draws the value arrows straight onto the screen. Screens 298 px or taller get up and
		// down arrows above and below the digit box; shorter ones get left and right arrows beside
		// the card, each hidden at its limit of -28 or 28.
		case 11: {
			labelSprite = null;

			Image arrowsImage = ImageLoader.load("/training/arrows.png");
			labelSprite = new Sprite(arrowsImage, Layout.arrowSize,
					Layout.arrowSize);
			if (Layout.height >= 298) {
				// Centres the arrow in the margin between digit box and card edge: a 60 px card,
				// 36 px box and 8 px arrow give (12 - 8) / 2 = 2.
				int offsetY = ((cardImage.getHeight() - cardHeight) / 2 - labelSprite
						.getHeight()) / 2;
				labelSprite.setFrame(0);
				labelSprite.setPosition((screenWidth
						- labelSprite.getWidth()) / 2, cardY
						- labelSprite.getHeight() - offsetY + Layout.topY);
				labelSprite.paint(graphics);
				labelSprite.setFrame(1);
				labelSprite.setPosition((screenWidth
						- labelSprite.getWidth()) / 2, cardY
						+ cardHeight + offsetY + Layout.topY);
				labelSprite.paint(graphics);
			} else {
				labelSprite.setFrame(2);
				labelSprite.setPosition(cardX
						- labelSprite.getWidth() - Layout.padding - 4, cardY
						+ (cardImage.getHeight() - cardHeight) / 2
						+ (cardHeight - labelSprite.getHeight()) / 2 - 4);
				if (value != -28) {
					labelSprite.paint(graphics);
				}
				labelSprite.setFrame(3);
				labelSprite.setPosition(cardX + cardWidth
						+ Layout.padding + 5, cardY
						+ (cardImage.getHeight() - cardHeight) / 2
						+ (cardHeight - labelSprite.getHeight()) / 2 - 4);
				if (value != 28) {
					labelSprite.paint(graphics);
				}
			}
			// cardsImage is the plain band built in phase 10.
			cardsImage = canvasBuffer.getImage();
			phase++;
			break;
		}

		// Waits for the answer. Arrows and the current value are redrawn every frame because the
		// blitted layers cover whatever was drawn directly on the previous frame.
		case 12: {
			int offsetY = ((cardImage.getHeight() - cardHeight) / 2 - labelSprite
					.getHeight()) / 2;
			if (Layout.height >= 298) {
				labelSprite.setFrame(0);
				labelSprite.setPosition((screenWidth
						- labelSprite.getWidth()) / 2, cardY
						- labelSprite.getHeight() - offsetY + Layout.topY);
				labelSprite.paint(graphics);
				labelSprite.setFrame(1);
				labelSprite.setPosition((screenWidth
						- labelSprite.getWidth()) / 2, cardY
						+ cardHeight + offsetY + Layout.topY);
				labelSprite.paint(graphics);
			} else {
				labelSprite.setFrame(2);
				labelSprite.setPosition(cardX
						- labelSprite.getWidth() - Layout.padding - 4, cardY
						+ (cardImage.getHeight() - cardHeight) / 2
						+ (cardHeight - labelSprite.getHeight()) / 2 - 4);
				if (value != -28) {
					labelSprite.paint(graphics);
				}
				labelSprite.setFrame(3);
				labelSprite.setPosition(cardX + cardWidth + Layout.padding + 5, cardY+ (cardImage.getHeight() - cardHeight) / 2+ (cardHeight - labelSprite.getHeight()) / 2 - 4);
				if (value != 28) {
					labelSprite.paint(graphics);
				}
			}

			game.textPainter.setGraphics(graphics);
			game.textPainter.setText(String.valueOf(value));
			// The value is centred horizontally at the digit box's top.
			game.textPainter.drawAt(
					(screenWidth - game.textPainter.getWidth()) / 2, cardY + Layout.topY);
			game.textPainter.flush();
			break;
		}

		// Judges the answer: the bar shows correct or wrong, a wrong answer puts the target in the
		// bottom band, and the background gets the result soft keys.
		case 13: {
			labelSprite = null;
			game.textPainter.setGraphics(graphics);
			game.textPainter.setText(String.valueOf(value));
			game.textPainter.drawAt(
					(screenWidth - game.textPainter.getWidth()) / 2, cardY + Layout.topY);
			game.textPainter.flush();
			barImage = null;
			canvasBuffer = null;
			canvasBuffer = new LayerBuffer(screenWidth, Layout.bottomHeight);
			canvasBuffer.addLayer("/training/practice-bg_02.png", 0, 0);
			canvasBuffer.addLayer("/training/bar-middle.png", Layout.barX, -3);
			game.textPainter.setGraphics(canvasBuffer.getImage().getGraphics());
			// The answer counts as correct only if it equals the deck's target exactly.
			if (value == deck.getTarget()) {
				game.textPainter.setText(Strings.correctText);
				game.textPainter.drawAt(
						(screenWidth - game.textPainter.getWidth()) / 2,
						(barHeight - game.textPainter.getHeight()) / 2 + 2 - 3);
				game.textPainter.flush();
				barImage = canvasBuffer.getImage();
				// A correct answer leaves the bottom band empty.
				bottomImage = null;
				// Rank from the round settings, first match wins: 20 cards at difficulty 5 is 5;
				// over 15 and above 3 is 4; over 11 and above 2 is 3; over 7 and above 1 is 2.
				// E.g. 12 cards at difficulty 3 give 3, and 20 cards at difficulty 2 give 2.
				if (cardCount == 20 && difficulty == 5) {
					rank = 5;
				} else if (cardCount > 15 && difficulty > 3) {
					rank = 4;
				} else if (cardCount > 11 && difficulty > 2) {
					rank = 3;
				} else if (cardCount > 7 && difficulty > 1) {
					rank = 2;
				} else {
					rank = 1;
				}

			} else {
				game.textPainter.setText(Strings.wrongText);
				game.textPainter.drawAt(
						(screenWidth - game.textPainter.getWidth()) / 2,
						(barHeight - game.textPainter.getHeight()) / 2 + 2 - 3);
				game.textPainter.flush();
				barImage = canvasBuffer.getImage();

				int bottomLabelTopY = screenHeight - Layout.bottomY - Layout.footerHeight;
				bottomImage = null;
				canvasBuffer = null;
				canvasBuffer = new LayerBuffer(screenWidth, bottomLabelTopY);

				canvasBuffer.addLayer("/training/practice-bg_03.png", 0, 0);
				canvasBuffer.addLayer("/training/bar-middle.png", Layout.barX,
						-Layout.bottomHeight - 3);
				game.titlePainter
						.setGraphics(canvasBuffer.getImage().getGraphics());
				// The wrong-answer panel shows the deck's target after a prefix, centred in the
				// band.
				game.titlePainter
						.setText(Strings.answerPrefix + deck.getTarget());
				game.titlePainter.drawAt(
						(screenWidth - game.titlePainter.getWidth()) / 2,
						(bottomLabelTopY - game.titlePainter.getHeight()) / 2);
				game.titlePainter.flush();
				bottomImage = canvasBuffer.getImage();
			}
			backgroundImage = null;
			canvasBuffer = null;
			canvasBuffer = new LayerBuffer(screenWidth, screenHeight);
			canvasBuffer.addLayer("/ScreenShot/basic.png", 0, 0);
			canvasBuffer.addLayer("/training/practice-bg_03.png", 0, Layout.bottomY);
			canvasBuffer.addLayer("/training/bar-middle.png", Layout.barX, Layout.middleY
					- 3);
			canvasBuffer.addLayer("/ScreenShot/basic2.png", 0, screenHeight
					- Layout.footerHeight);
			game.textPainter.setGraphics(canvasBuffer.getImage().getGraphics());
			switch (selectedIndex) {
			case 0:
				game.textPainter.setText(Strings.modeTitle0);
				break;
			case 1:
				game.textPainter.setText(Strings.modeTitle1);
				break;
			case 2:
				game.textPainter.setText(Strings.modeTitle2);
				break;
			case 3:
				game.textPainter.setText(Strings.modeTitle3);
			}
			game.textPainter.drawAt(
					screenWidth - game.textPainter.getWidth()
							- Layout.padding, 0);
			game.textPainter.flush();
			game.titlePainter.setGraphics(canvasBuffer.getImage()
					.getGraphics());
			if (game.isRightToLeft()) {
				leftLabel = Strings.altKeyLabel;
				rightLabel = Strings.okKeyLabel; 
			} else {
				leftLabel = Strings.okKeyLabel;
				rightLabel = Strings.altKeyLabel; 
			}
			labelY = screenHeight
					- Layout.footerHeight
					+ (Layout.footerHeight - game.titlePainter
							.getHeight()) / 2 + 2;
			game.titlePainter.drawAt(leftLabel, Layout.padding, labelY);
			game.titlePainter.setText(rightLabel);
			game.titlePainter.drawAt(screenWidth
					- game.titlePainter.getWidth()
					- Layout.padding, labelY);
			game.titlePainter.flush();
			backgroundImage = canvasBuffer.getImage();

			holdFrames = 20;
			frameCounter = 0;
			phase++;
			break;
		}

		// Slides the card off to the left one cardStep per frame with the value on it, then stays
		// off screen until OK leads to the result screen.
		case 14: {
			digitSprite = null;
			if (cardX > -cardImage.getWidth()) {
				cardX -= cardStep;
			}
			game.textPainter.setGraphics(graphics);
			game.textPainter.setText(String.valueOf(value));
			// The value text follows the card, centred on its digit box.
			game.textPainter.drawAt(cardX
					+ (cardImage.getWidth() - cardWidth) / 2, cardY + Layout.topY);
			game.textPainter.flush();
			break;
		}

		}

	}

	/**
	 * Routes a key by context: the menu list, the menu help text, or the current state and phase.
	 * Most branches only change fields and set dirty or pending flags, and the rebuilds happen in
	 * later paint() calls. Codes -1, -6, -2 and -5 are paired with KEY_NUM2, KEY_NUM8, KEY_NUM4
	 * and KEY_NUM6.
	 */
	protected final void handleKey(int keyCode) {
		if (menuOpen && !scrolling) {
			currentTime = System.currentTimeMillis();

			// The sound toggle is accepted again after a pause or a few key presses
			if (!keyReady) {
				keyRepeatCount++;
				// E.g. after sound is turned off, a menu key more than 1000 ms after the previous
				// one, or the sixth key in quick succession, re-enables the toggle; lastKeyTime
				// updates on every menu key, so the gap is measured from the last press.
				if (currentTime - lastKeyTime > 1000L || keyRepeatCount > 5) {
					keyReady = true;
					keyRepeatCount = 0;
				}
			}
			lastKeyTime = currentTime;

			// Up is the default branch here. Any key that is not up (-1 or 2) is checked against
			// down, select and back. The final else moves the cursor up and is skipped while the
			// quit confirmation shows.
			if (keyCode != -1 && keyCode != Canvas.KEY_NUM2) {
				// While confirming, the short-circuit keeps the cursor from moving.
				if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) {
					if (!confirming && ++cursorIndex > 3)
						cursorIndex = 3;
				} else if (keyCode == KeyCodes.keyOk || keyCode == Canvas.KEY_NUM5
						|| keyCode == KeyCodes.keyAlt || keyCode == -KeyCodes.keyAlt) {
					// Select acts on the item under the cursor: 0 opens the help text, 1 toggles
					// sound, 2 goes to the game menu, 3 asks before quitting.
					switch (cursorIndex) {
					case 0:
						scrollOffset = 0;
						scrolling = true;
						break;
					case 1:
						if (keyReady) {
							game.soundOn = !game.soundOn;
							// soundMode 0 and 3 are the icon frames for on and off, consistent
							// with setSoundMode().
							soundMode = game.soundOn ? 0 : 3;
							soundIcon.setFrame(soundMode);
							game.applySoundMode(soundMode);
							if (!game.soundOn) {
								game.stopMusic();
							}
							// Turning sound off clears keyReady, so the cool-down above must pass
							// before sound can be turned back on.
							keyReady = game.soundOn;
						}
						break;
					case 2:
						game.openMenu();
						break;
					case 3:
						if (confirming) {
							game.quit();
						} else {
							confirming = true;
						}
						break;
					}
				} else if (keyCode == KeyCodes.keyBack || keyCode == -KeyCodes.keyBack) {
					// Back first closes the confirmation; otherwise it closes the menu and resets
					// the cursor.
					if (confirming) {
						confirming = false;
					} else {
						cursorIndex = 0;
						menuOpen = false;
					}
				}
			} else if (!confirming) {
				if (--cursorIndex < 0)
					cursorIndex = 0;
			}
		} else if (menuOpen && scrolling) {
			if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
				// Scroll keys shift scrollOffset by the painter's step; paint() stores back what
				// scrollTo() returns.
				scrollOffset -= game.titlePainter.getScrollStep();
			} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) {
				scrollOffset += game.titlePainter.getScrollStep();
			} else if (keyCode == KeyCodes.keyBack || keyCode == -KeyCodes.keyBack) {
				scrolling = false;
			}
		} else {
			switch (state) {
			case 0: {
				switch (phase) {
				case 3:
				{
					// Scroll keys here and in phase 4 re-enter phase 3 so only the help layer is
					// rebuilt at the new offset.
					if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
						scrollOffset -= game.titlePainter.getScrollStep();
						
						bottomDirty=true;
						phase=3;
						practiceActive=true;
						thirdPending=true;
					} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) {
						scrollOffset += game.titlePainter.getScrollStep();
						
						bottomDirty=true;
						phase=3;
						practiceActive=true;
						thirdPending=true;
					}  
					break;
				}
				case 4: {
					if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
						scrollOffset -= game.titlePainter.getScrollStep();
						
						bottomDirty=true;
						phase=3;
						practiceActive=true;
						thirdPending=true;
					} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) 
					{ 
						scrollOffset += game.titlePainter.getScrollStep();
						
						bottomDirty=true;
						phase=3;
						practiceActive=true;
						thirdPending=true;
					} else if (keyCode == -2 || keyCode == Canvas.KEY_NUM4) { // Left Key
						// Changing mode rebuilds the mode bar and card grid from phase 1; the
						// index wraps below.
						selectedIndex--;
						cardsDirty=true;
						barDirty=true;
						phase=1;
						practiceActive=true;
						firstPending=true;
						secondPending=true;
					} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM6) { // Right Key
						selectedIndex++;
						cardsDirty=true;
						barDirty=true;
						phase =1;
						practiceActive=true;
						firstPending=true;
						secondPending=true;
					} else if (keyCode == KeyCodes.keyOk || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.keyAlt || keyCode == -KeyCodes.keyAlt) {
						// OK moves to phase 5 and arms the settings steps; pendingLayout makes
						// phase 5 rebuild the background with the mode title.
						pendingLayout=true;
						cardsDirty=true;
						barDirty=true;
						bottomDirty=true;
						phase++;	
						practiceActive=true;
						secondPending=true;
						quizActive=true;
						quizPending=true;
						quizSecondPending=true;
						quizThirdPending=true;
					} else if (keyCode == KeyCodes.keyBack || keyCode == -KeyCodes.keyBack) {
						game.openMenu();
					}
					
					// The mode index wraps: left from 0 gives 3, right from 3 gives 0.
					if (selectedIndex < 0) {
						selectedIndex = 3;
					} 
					if (selectedIndex > 3) {
						selectedIndex = 0;
					}
					break;
				} 				
				case 7: {
					// Settings panel: up and down pick the row, left and right change its value
					// within 1..20 cards or 1..5 difficulty.
					if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
						cursorIndex--;
						if (cursorIndex < 0) {
							cursorIndex = 0;
						} 
				
					} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) {
						
						cursorIndex++;
						if (cursorIndex > 1) {
							cursorIndex = 1;
						}
						
					
					} else if (keyCode == -2 || keyCode == Canvas.KEY_NUM4) { // Left Key
						switch (cursorIndex) {
						case 0:
							cardCount--;
							if (cardCount < 1) {
								cardCount = 1;
							}
							break;
						case 1:
							difficulty--;
							if (difficulty < 1) {
								difficulty = 1;
							}
							break;
					}
				} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM6) { // Right Key
					switch (cursorIndex) {
					case 0:
						cardCount++;
						if (cardCount > 20) {
							cardCount = 20;
						}
						break;
					case 1:
						difficulty++;
						if (difficulty > 5) {
							difficulty = 5;
						}
						break;
					}
				} else if (keyCode == KeyCodes.keyOk || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.keyAlt || keyCode == -KeyCodes.keyAlt) {
					phase++;
					
					// A mode other than the last confirmed one resets the static rank to 1.
					if (lastSelected != selectedIndex) {
						lastSelected = selectedIndex;
						rank = 1;
					} 
				} else if (keyCode == KeyCodes.keyBack || keyCode == -KeyCodes.keyBack) {
					// Back returns to the practice screen with every layer rebuilt from phase 0.
					practiceActive=true;	
					introPending=true;
					firstPending=true;
					secondPending=true;
					thirdPending=true;
					barDirty=true;
					cardsDirty=true;
					phase=0;
					
				}	
				// Any key in phase 7 re-arms the panel rebuild so arrows and values follow the
				// change; after OK the phase is 8 and paint() starts the round instead.
				bottomDirty=true;
				quizActive=true;
				quizThirdPending=true;				
				break;

			}
			}
			break;
			}
			case 1: {
				switch (phase) {
				case 1:
				case 3:
				case 5:
					// While dealing, alt shows or hides the bottom reference grid and back opens
					// the menu.
					if (keyCode == KeyCodes.keyAlt || keyCode == -KeyCodes.keyAlt) {
						if (toggled) {
							toggled = false;
						} else {
							toggled = true;
						}
					} else if (keyCode == KeyCodes.keyBack || keyCode == -KeyCodes.keyBack) {
						menuOpen = true;
						cursorIndex = 0;
					}
					break;
				case 12:
					// Phase 8 sets value to 0 and these keys clamp it to -28..28, so star flips
					// the sign of any nonzero answer; phase 11 then redraws the arrows.
					if (keyCode == Canvas.KEY_STAR) {
						if (value < 100 && value != 0) {
							value = -value;
						}
						phase = 11;
					}
					else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
						// Short screens use up and down to scroll the help panel, rebuilt in phase
						// 9, and left and right for the value; tall screens use up and down for
						// the value.
						if (Layout.height < 298) {
							scrollOffset -= game.titlePainter.getScrollStep();
							phase = 9;
							bottomDirty = true;
						} else {
							value++;
							if (value > 28) {
								value = 28;
							}
							phase = 11;
						}
					} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) {
						if (Layout.height < 298) {
							scrollOffset += game.titlePainter.getScrollStep();
							phase = 9;
							bottomDirty = true;
						} else {
							value--;
							if (value < -28) {
								value = -28;
							}
							phase = 11;
						}
					} else if (keyCode == -2 || keyCode == Canvas.KEY_NUM4) {
						if (Layout.height < 298) {
							value--;
							if (value < -28) {
								value = -28;
							}
							phase = 10;
							cardsDirty = true;
						}
					} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM6) {
						if (Layout.height < 298) {
							value++;
							if (value > 28) {
								value = 28;
							}
							phase = 10;
							cardsDirty = true;
						}
					} else if (keyCode == KeyCodes.keyBack || keyCode == -KeyCodes.keyBack) {
						menuOpen = true;
						cursorIndex = 0;
					} else if (keyCode == KeyCodes.keyOk || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.keyAlt || keyCode == -KeyCodes.keyAlt) {
						phase++;
					}
					break;
				case 14:
					// OK after the verdict goes to the result screen and drops the round's card
					// images.
					if (keyCode == KeyCodes.keyOk || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.keyAlt || keyCode == -KeyCodes.keyAlt) {
						digitSprite = null;
						charactersImage = null;
						cardImage = null;
						state = 2;
						phase = 0;
					}
					break;
				}
				break;
			}
			case 2: {
				switch (phase) {
				case 1: {
					// OK returns to the practice screen with every layer pending and the deck
					// reset; back replays a round with the same settings from state 1 phase 0.
					if (keyCode == KeyCodes.keyOk || keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.keyAlt || keyCode == -KeyCodes.keyAlt) {
						digitSprite = null;
						phase = 0;
						state = 0;
						deck.reset();
						
						practiceActive = true;
						introPending = true;
						thirdPending = true;
						firstPending = true;
						secondPending = true;
						pendingLayout = true;
					} else if (keyCode == KeyCodes.keyBack || keyCode == -KeyCodes.keyBack) {
						phase = 0;
						state = 1;
						roundCounter = 0;
						deck.reset();
					}
				}
			}
				break;
			}
		}
		}
	}

	/**
	 * Drops the cached images and sprites, releases this screen's sound player and the game's
	 * player in slot 2, and requests garbage collection.
	 */
	public final void dispose() {
		digitSprite = null;
		labelSprite = null;
		soundIcon = null;
		backgroundImage = null;
		cardsImage = null;
		barImage = null;
		bottomImage = null;
		cardImage = null;
		charactersImage = null;
		canvasBuffer = null;
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
		if (game.soundPlayers[2] != null) {
			game.soundPlayers[2].release();
			game.soundPlayers[2] = null;
		}
		if (tvImage != null) {
			tvImage = null;
		}
		if (barSImage != null) {
			barSImage = null;
		}
		System.gc();
		// The builders left both painters pointed at off-screen buffers, so they are pointed back
		// at the screen graphics.
		game.textPainter.setGraphics(graphics);
		game.titlePainter.setGraphics(graphics);
	}
}
