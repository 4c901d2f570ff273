import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class BrowserCanvas extends Canvas implements Runnable, CommandListener {

	static BrowserCanvas instance;

	private static final String FILE_PROTOCOL = "file:///";

	private static final String MEM_ID = "alook";

	private static final int DOWNLOAD_CHUNK = 16384;

	private static final int TASK_NONE = -1;
	private static final int TASK_SMS = 0;

	private Image loadedImage = null;
	private int[] rowBuffer = new int[2048];
	private boolean fastKeys = true;
	private boolean menuEnabled = true;
	private boolean keysActive = false;

	private static Font[] fonts = { null, null,
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
	private Font currentFont;
	private int fontHeight = 0;

	private int scrollX = 0;
	private int scrollY;

	private int viewWidth = 0;
	private int viewHeight = 0;

	private int contentWidth = 0;
	private int contentHeight = 0;

	private int scrollAreaWidth = 0;
	private int scrollAreaHeight = 0;
	private int virtualWidth;
	private int virtualHeight;
	private int scrollBarSize = 5;

	private int dragDeltaX = 0;
	private int dragDeltaY = 0;
	private int dragStartX = 0;
	private int dragStartY = 0;

	private int selectedIndex = 0;

	private int maxScrollX = 0;
	private int maxScrollY;
	private int targetScrollY;
	private int dragState = 0;

	private boolean keyPending = false;
	private int pendingKey;
	private String pendingAction = null;
	private int errorCode = -1;
	private int dragStartTime = 0;

	private Image offscreenImage;
	private Graphics offscreenGraphics;
	private boolean offscreenMode;

	private int canvasWidth = 0;
	private int canvasHeight = 0;
	private int scrollStep;

	boolean running = false;
	private boolean exitRequested = false;

	private boolean headerDirty = true;
	private boolean footerDirty = true;
	private boolean listDirty = true;
	private boolean separatorDirty = false;
	private boolean isFullPage = false;

	private int stage;
	private int stageDeadline;
	private long nextRefreshTime;
	private int requestCounter;

	private String[] history = new String[16];
	private int[] historyScroll = new int[16];
	private int historyIndex = -1;

	private TextBox textBox = null;
	private Command okCommand;
	private Command cancelCommand;
	private String textBoxAction;

	private String selectedUrl;
	private String pendingSettingKey;
	private String[] settingKeys = new String[1];
	private String[] settingValues = new String[1];
	private String[] systemKeys = new String[1];
	private String[] systemValues = new String[1];
	private String[] favorites = { "fl" };
	private String actionTemplate;
	private String actionPath;

	private String[] labels = new String[12];

	private int cellDataOffset;
	private int cellTextOffset;
	private byte[] cellData;
	private String[] cellTexts;
	private byte[] layoutParams;
	private String[] headerTexts;
	private int[] cellHeights;
	private int[] lineBreaks;
	private int[] cellLineStarts;

	private String rightLabel;
	private String leftLabel;
	private String rightAction;
	private String leftAction;

	private int footerWidth;
	private int listX;
	private int listY;
	private int cellCount = 0;
	private int headerHeight = 0;
	private int bodyTop = 0;
	private int listHeight = 0;
	private int totalContentHeight = 0;
	private int listWidth = 0;

	private Image[] imageCache;
	private String[] imageCacheKeys;

	private String pendingLinkName;
	private String pendingPageName;
	private String[] pendingEntries;
	private String[] pendingNames;
	private boolean isSettingsImport;

	private String currentPageName = "1";
	private String[] pageLines;
	// The last document left that is not in the record store (k=, the built-in one) stays in memory
	private String unstoredName;
	private String[] unstoredLines;

	private int[] palette = { 16777215, 12434109, 0, 0, 13421772, 8947848, 16777096, 8947814, 16777215, 14540253, 1,
			6737049, 3381606, 16777215, 96, 13421772, 16250871, 12376051, 5073544, 0, 4 };

	private Image shadowBand;
	private Image shadowStrip;

	static int downloadedBytes;
	private int expectedLength;
	private boolean lengthKnown;
	private byte[] downloadBuffer;

	static int pendingTask = TASK_NONE;

	private WorkerThread pendingRequest = null;
	private WorkerThread queuedRequest = null;

	private boolean fileApiAvailable = App.getSystemProperty("microedition.io.file.FileConnection.version") != null;

	private String currentDirectory;
	private String selectedFileName;
	private String[] directoryEntries;
	private String[] rootEntries;
	private String[] mediaIcons;
	private int savedIndex;

	private int redrawRequest = -1;

	private int zoomLevel = 7;
	private int sourceWidth = 0;
	private int sourceHeight = 0;
	private int tileWidth = 0;
	private int tileGap = 0;
	private int fullColumns = 0;
	private int remainderPixels = 0;
	private int fullRows = 0;
	private int remainderRows = 0;

	private boolean pageReady;

	private String[] sortedValues;

	private String[] recordKeys;
	private int[] recordIds;

	private static RecordStore recordStore = null;
	private static int storeState;

	private static Vector fileList = new Vector();

	public BrowserCanvas() {
		instance = this;
		loadConfig();
		setFullScreenMode(true);
		running = true;
		new Thread(this).start();
	}

	private void loadConfig() {
		try {
			pageLines = readResourceLines("1.c");
			int commandIndex = findPageIndex("com");
			// Run every line up to the next '#'
			while (pageLines[++commandIndex].charAt(0) != '#') {
				runCommands(pageLines[commandIndex]);
			}
		} catch (Exception e) {
		}
	}

	final void saveSettings() {
		setSetting("lm", offscreenMode ? "0" : null);
		toggleRecordStore(true);
		writeStringArray("keys", dropNulls(settingKeys, settingValues));
		writeStringArray("values", sortedValues);
		toggleRecordStore(false);
	}

	private void parsePage(String[] lines, String pageName) {
		int pageIndex = 0;
		String firstPageName;
		if ((firstPageName = attrString(lines[0], 'n')) == null ||
				!firstPageName.equals(pageName)) {
			pageIndex = findPageIndex(pageName);
		}
		String header = lines[pageIndex];
		headerTexts = new String[7];
		for (int i = 0; i < 7; ++i) {
			headerTexts[i] = attrString(header, "icrRlLn".charAt(i));
		}
		++pageIndex;
		int cellStartIndex = pageIndex;
		cellCount = 0;
		// Count cells up to the next page, skipping '/' lines
		while (pageIndex < lines.length && 'd' != attrChar(lines[pageIndex], 't')) {
			if ('/' != lines[pageIndex++].charAt(0)) {
				cellCount++;
			}
		}
		layoutParams = new byte[6];
		for (int i = 0; i < 6; ++i) {
			layoutParams[i] = (byte) attrInt(header, "fwhomy".charAt(i));
		}
		cellData = new byte[cellCount * 6];
		cellTexts = new String[(cellCount << 2)];
		int parseIndex = cellStartIndex;
		for (int idx = 0; idx < cellCount;) {
			String cellLine = lines[parseIndex++];
			if ('/' != cellLine.charAt(0)) {
				cellData[idx * 6] = (byte) attrChar(cellLine, 't');
				for (int i = 1; i < 6; ++i) {
					cellData[idx * 6 + i] = (byte) attrInt(cellLine, "tflvyg".charAt(i));
				}
				for (int i = 0; i < 4; ++i) {
					cellTexts[(idx << 2) + i] = attrString(cellLine, "naci".charAt(i));
				}
				++idx;
			}
		}
		headerTexts[1] = expandVariables(headerTexts[1]);
		// Cell heights for scrolling
		cellHeights = new int[cellCount];
		cellLineStarts = new int[(cellCount + 1)];
		int[] cellLineWidths = new int[cellCount];
		setCell(0);
		int totalLines = 0;
		totalContentHeight = 0;
		listWidth = layoutParams[1];
		if (listWidth == 0) {
			listWidth = viewWidth;
		} else {
			listWidth = viewWidth * listWidth / 100;
		}
		byte heightValue;
		int boxHeight;
		if ((heightValue = layoutParams[2]) == 0) {
			boxHeight = viewHeight;
		} else {
			boxHeight = viewHeight * heightValue / 100;
		}
		for (int idx = 0; idx < cellCount; ++idx) {
			// Determine cell height
			byte cellType = cellByte(0);
			int lineCount = cellByte(2);
			String cellText = expandVariables(cellString(2));
			cellTexts[cellTextOffset + 2] = cellText;
			Image cellImage = loadImage(cellString(3));
			selectFont(cellByte(1));
			int maxWidth = listWidth - 4 - 5;
			int imgHeight = 0;
			int heightFromContent;
			if ('s' == cellType) {
				if (lineCount == 0) {
					lineCount = 4;
				}
				heightFromContent = lineCount;
				lineCount = 0;
			} else {
				if (cellImage != null) {
					maxWidth -= cellImage.getWidth() + 2;
					imgHeight = imageHeightFor(cellString(3), cellImage);
				}
				if ('c' == cellType) {
					int checkSize;
					if ((checkSize = fontHeight) < 10) {
						checkSize = 10;
					}
					maxWidth -= checkSize - 4 + 2;
				}
				int maxLinesAllowed = layoutLines(maxWidth, cellText, null, 0, 0);
				if (lineCount > maxLinesAllowed || lineCount == 0) {
					lineCount = maxLinesAllowed;
				}
				if ((heightFromContent = lineCount * fontHeight) < imgHeight) {
					heightFromContent = imgHeight;
				}
				heightFromContent += 4;
				if (-1 != "peafuni".indexOf(cellType)) {
					heightFromContent += fontHeight + 4;
				}
			}
			cellLineStarts[idx] = totalLines;
			cellLineWidths[idx] = maxWidth | lineCount << 15;
			totalLines += lineCount;
			totalContentHeight += heightFromContent;
			cellDataOffset += 6;
			cellTextOffset += 4;
			cellHeights[idx] = heightFromContent;
		}
		cellLineStarts[cellCount] = totalLines;
		lineBreaks = new int[totalLines];
		setCell(0);
		int breakIndex = 0;
		for (int idx = 0; idx < cellCount; ++idx) {
			String cellText;
			if ((cellText = cellString(2)) != null && !"".equals(cellText)) {
				selectFont(cellByte(1));
				breakIndex = layoutLines(cellLineWidths[idx] & 0x7fff, cellText,
						lineBreaks, breakIndex, cellLineWidths[idx] >> 15);
			}
			cellDataOffset += 6;
			cellTextOffset += 4;
		}
		selectFont(layoutParams[0]);
		Image titleImage = loadImage(headerTexts[0]);
		headerHeight = 0;
		scrollStep = fontHeight;
		if (titleImage != null) {
			headerHeight = imageHeightFor(headerTexts[0], titleImage) + 4;
		}
		if (headerHeight < fontHeight) {
			headerHeight = fontHeight;
		}
		listX = 0;
		listY = 0;
		isFullPage = headerTexts[6].charAt(0) != '*';
		if (!isFullPage) {
			selectFont(layoutParams[0]);
			int maxWidth = currentFont.stringWidth(headerTexts[1]);
			Image cellImage;
			if ((cellImage = loadImage(headerTexts[0])) != null) {
				maxWidth += cellImage.getWidth() + 2;
			}
			int lineStart = 0;
			for (int idx = 0; idx < cellCount; ++idx) {
				setCell(idx);
				int lineEnd = cellLineStarts[idx + 1];
				String text = cellString(2);
				int cellWidth = 0;
				if (text != null) {
					selectFont(cellByte(1));
					int textStart = lineBreaks[lineStart];
					for (int ln = lineEnd - lineStart; ln > 1; --ln) {
						int textEnd = lineBreaks[++lineStart];
						int segmentWidth = currentFont.substringWidth(text, textStart,
								textEnd - textStart);
						textStart = textEnd;
						if (segmentWidth > cellWidth) {
							cellWidth = segmentWidth;
						}
					}
					int lastWidth;
					if ((lastWidth = currentFont.substringWidth(text, textStart,
							text.length() - textStart)) > cellWidth) {
						cellWidth = lastWidth;
					}
				}
				Image itemImage;
				if ((itemImage = loadImage(cellString(3))) != null) {
					cellWidth += itemImage.getWidth() + 2;
				}
				if (maxWidth < cellWidth) {
					maxWidth = cellWidth;
				}
				lineStart = lineEnd;
			}
			listWidth = maxWidth + 4 + 5;
			if (listWidth > viewWidth - 2) {
				listWidth = viewWidth - 2;
			}
			if (boxHeight == viewHeight) {
				boxHeight = totalContentHeight + headerHeight;
			}
			listHeight = boxHeight - headerHeight;
			if (listHeight > viewHeight - 2 * headerHeight - fontHeight - 2) {
				listHeight = viewHeight - 2 * headerHeight - fontHeight - 2;
			}
			listX = 1;
			byte placement = layoutParams[3];
			if (2 == placement || 1 == placement) {
				listX = viewWidth - listWidth - 1;
			}
			if (4 == placement || 1 == placement) {
				listY = viewHeight - listHeight - fontHeight - 1 - headerHeight - 1;
			}
			if (3 == placement || 2 == placement) {
				listY = headerHeight;
			}
			if (0 == placement) {
				listX = viewWidth - listWidth >> 1;
				listY = viewHeight - listHeight - headerHeight >> 1;
			}
			separatorDirty = true;
		} else {
			listHeight = viewHeight - headerHeight - fontHeight;
			bodyTop = headerHeight;
		}
		scrollY = 0;
		if (layoutParams[4] == 0) {
			maxScrollY = totalContentHeight - listHeight;
		}
	}

	private String expandVariables(String text) {
		if (text == null) {
			return null;
		}
		int searchStart = 0;
		while ((searchStart = text.indexOf('$', searchStart)) >= 0) {
			// Replace $name with the value of the setting "name"
			StringBuffer result = new StringBuffer(text.substring(0, searchStart));
			int ptr;
			for (ptr = searchStart; ptr < text.length() && " :>,./;-)".indexOf(text.charAt(ptr)) < 0; ++ptr) {
			}
			++searchStart;
			String settingValue;
			if ((settingValue = getSetting(text.substring(searchStart, ptr))) == null) {
				settingValue = "null";
			}
			result.append(settingValue);
			result.append(text.substring(ptr));
			text = result.toString();
		}
		return text;
	}

	private int layoutLines(int maxWidth, String lineText, int[] outputLines, int outputIndex, int maxLines) {
		if (lineText == null || lineText.equals("")) {
			return 0;
		}
		int lineCount = 0;
		int textLen = lineText.length();
		int lineStartIdx = 0, wrapIdx = 0;
		int lineWidth = 0, wrapWidth = 0;
		boolean noWrapPoint = true;
		for (int scanIdx = 0; scanIdx < textLen; ++scanIdx) {
			char current = lineText.charAt(scanIdx);
			if ('\n' == current) {
				// Line break
				if (outputLines != null) {
					outputLines[outputIndex++] = lineStartIdx;
					if (--maxLines == 0) {
						return outputIndex;
					}
				}
				lineStartIdx = scanIdx + 1;
				noWrapPoint = true;
				lineWidth = 0;
				++lineCount;
			} else {
				int charPixels = currentFont.charWidth(current);
				if (lineWidth + charPixels > maxWidth) {
					// Wrapping
					if (outputLines != null) {
						outputLines[outputIndex++] = lineStartIdx;
						if (--maxLines == 0) {
							return outputIndex;
						}
					}
					if (noWrapPoint) {
						lineStartIdx = scanIdx;
						lineWidth = charPixels;
					} else {
						lineStartIdx = wrapIdx;
						noWrapPoint = true;
						lineWidth -= wrapWidth;
					}
					++lineCount;
				} else {
					if (-1 != " :>,./;-)".indexOf(current)) {
						wrapIdx = scanIdx + 1;
						wrapWidth = lineWidth;
						noWrapPoint = false;
					}
					lineWidth += charPixels;
				}
			}
		}
		if ('\n' != lineText.charAt(textLen - 1) && lineStartIdx < textLen) {
			if (outputLines != null) {
				outputLines[outputIndex++] = lineStartIdx;
				return outputIndex;
			}
			++lineCount;
		}
		if (outputLines != null) {
			return outputIndex;
		} else {
			return lineCount;
		}
	}

	protected final void keyPressed(int keyCode) {
		if (keysActive) {
			keyPending = true;
			if (dragState == 0) {
				dragStartTime = (int) System.currentTimeMillis();
			}
			if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
				pendingKey = keyCode - Canvas.KEY_NUM0;
				return;
			}
			int gameAction = getGameAction(keyCode);
			if (Canvas.UP == gameAction) {
				pendingKey = 2;
				return;
			}
			if (Canvas.DOWN == gameAction) {
				pendingKey = 8;
				return;
			}
			if (Canvas.RIGHT == gameAction) {
				pendingKey = 6;
				return;
			}
			if (Canvas.LEFT == gameAction) {
				pendingKey = 4;
				return;
			}
			if (Canvas.FIRE == gameAction && App.platformType != 2) {
				pendingKey = 5;
				return;
			}
			if (App.platformType == 1 && keyCode == -6) {
				pendingKey = -7;
				return;
			}
			if (App.platformType == 1 && keyCode == -7) {
				pendingKey = -6;
				return;
			}
			if (keyCode == -1 || keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 105 || keyCode == -202
					|| keyCode == 113 || keyCode == 57345) {
				pendingKey = -6;
				return;
			}
			if (keyCode == -4 || keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 106 || keyCode == -203
					|| keyCode == 112 || keyCode == 57346) {
				pendingKey = -7;
				return;
			}
			if (keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23 || keyCode == -26 || keyCode == -200
					|| keyCode == 13) {
				pendingKey = 5;
				return;
			}
			if (keyCode == -8) {
				pendingKey = -8;
				return;
			}
			if (keyCode == -11) {
				pendingKey = -11;
				return;
			}
			pendingKey = keyCode;
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (layoutParams != null && layoutParams[4] == 0 && App.platformType != 0) {
			keyPressed(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		if (layoutParams != null && 1 == layoutParams[4]) {
			dragState = 0;
		}
	}

	public final void run() {
		while (running) {
			repaint();
			serviceRepaints();
			if (!listDirty) {
				try {
					Thread.sleep(33L);
				} catch (Exception exception) {
				}
			}
			long time = System.currentTimeMillis();
			if (layoutParams != null && 1 == layoutParams[4] && TASK_NONE == pendingTask &&
					pendingAction == null && getSetting("ap") != null && getSetting("pr") != null &&
					nextRefreshTime < time) {
				nextRefreshTime = time + 1000 * Integer.parseInt(getSetting("pr"));
				pendingAction = "c|ap";
			}
			if (10 <= pendingTask && (pendingTask == 14 || downloadedBytes == 0)) {
				footerDirty = true;
			}
		}
		if (exitRequested) {
			App.instance.destroyApp(true);
			App.instance.notifyDestroyed();
		}
	}

	protected final void paint(Graphics g) {
		if (2 >= stage) {
			// Display loading page
			if (canvasWidth == 0) {
				canvasWidth = getWidth();
				canvasHeight = getHeight();
				viewWidth = canvasWidth;
				viewHeight = canvasHeight;
			}
			String bgColorSetting = getSetting("*bg");
			g.setColor(bgColorSetting == null ? 0xFFFFFF : parseNumber(bgColorSetting, 0, bgColorSetting.length()));
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			String fgColorSetting = getSetting("*fg");
			g.setColor(fgColorSetting == null ? 0x800080 : parseNumber(fgColorSetting, 0, fgColorSetting.length()));
			Font labelFont = null;
			for (int sizeIdx = 4; sizeIdx > 1; --sizeIdx) {
				labelFont = fonts[sizeIdx];
				if (viewWidth > labelFont.stringWidth("Look At World!") + 2) {
					break;
				}
			}
			int labelX = viewWidth - labelFont.stringWidth("Look At World!") - 2;
			int labelY = viewHeight - 2;
			g.setFont(fonts[2]);
			g.drawString("version 2.0", labelX, labelY, Graphics.LEFT | Graphics.BOTTOM);
			labelY -= fonts[2].getHeight();
			g.setFont(labelFont);
			g.drawString("Look At World!", labelX, labelY, Graphics.LEFT | Graphics.BOTTOM);
			if (stage == 0) {
				stageDeadline = (int) (System.currentTimeMillis() + 20);
				stage = 1;
				return;
			}
			if (1 == stage) {
				// Load all settings
				toggleRecordStore(true);
				if (loadRecordIndex()) {
					int[] loadedPalette;
					if ((loadedPalette = readIntArray("cols")) != null) {
						palette = loadedPalette;
					}
					String[] loadedKeys;
					if ((loadedKeys = readStringArray("keys")) != null) {
						settingKeys = loadedKeys;
						settingValues = readStringArray("values");
					}
					String[] loadedFavorites;
					if ((loadedFavorites = readStringArray("fl")) != null) {
						favorites = loadedFavorites;
					}
					currentDirectory = getSetting("pp");
				}
				toggleRecordStore(false);
				if (currentDirectory == null) {
					currentDirectory = "/";
				}
				String launchSetting;
				int launchCount = (launchSetting = getSetting("ss")) == null ? 0 :
						Integer.parseInt(launchSetting);
				launchCount++;
				setSetting("ss", Integer.toString(launchCount));
				String fontSetting;
				int fontSizePref = (fontSetting = getSetting("df")) == null ? 2 : Integer.parseInt(fontSetting);
				fonts[0] = fonts[fontSizePref];
				fonts[1] = fonts[fontSizePref + 3];
				offscreenMode = getSetting("lm") != null;
				setOffscreen(offscreenMode);
				// Translucent shadow images under the header and above the footer
				int shadowAlpha = 0;
				int[] bandOverlayBuffer = new int[64];
				while (shadowAlpha < 16) {
					bandOverlayBuffer[shadowAlpha + 16] = 0x73000000;
					bandOverlayBuffer[shadowAlpha + 32] = 0x33000000;
					bandOverlayBuffer[shadowAlpha + 48] = 0x1A000000;
					bandOverlayBuffer[shadowAlpha++] = 0xB3000000;
				}
				shadowBand = Image.createRGBImage(bandOverlayBuffer, 16, 4, true);
				int stripIdx = 0;
				while (stripIdx < 16) {
					bandOverlayBuffer[stripIdx++] = 0x73000000;
				}
				shadowStrip = Image.createRGBImage(bandOverlayBuffer, 16, 1, true);
				String labelPage = getSetting("la");
				String bgPage = getSetting("*sp");
				String pageName;
				if (labelPage != null) {
					int labelPageIndex = indexOfString(pageLines, labelPage);
					while (pageLines[++labelPageIndex].charAt(0) != '#') {
						labels = appendUnique(labels, pageLines[labelPageIndex]);
					}
					String menuKey;
					if ((menuKey = getSetting("md")) != null && !menuKey.equals("0")) {
						if ((pageName = getSetting("*sd")) == null) {
							pageName = "main";
						}
						if (bgPage == null) {
							bgPage = "main";
						}
					} else {
						pageName = getSetting("*rd");
						if ((bgPage = getSetting("*rp")) == null) {
							bgPage = "2";
						}
					}
				} else {
					setSetting("em", "@");
					pageName = null;
					bgPage = "1";
				}
				pushHistory(pageName, bgPage);
				stage = 2;
				return;
			}
			if (2 == stage && stageDeadline < (int) System.currentTimeMillis()) {
				stage = 3;
				keyPending = false;
				keysActive = true;
				return;
			}
			return;
		}
		// Page shown: keys, script and scrolling
		if (pageReady) {
			// Key input
			if (keyPending && dragState == 0) {
				keyPending = false;
				int prevSelectedIndex = selectedIndex;
				targetScrollY = scrollY;
				int keyCode;
				if ((keyCode = pendingKey) > 0 && keyCode <= 9 && dragState == 0) {
					handleKey("123456789741852963".charAt(keyCode - 1 +
							(offscreenMode ? 9 : 0)));
				} else if (keyCode == Canvas.KEY_POUND && menuEnabled) {
					setOffscreen(!offscreenMode);
				} else if (keyCode != 0) {
					handleKey(keyCode);
				}
				// Needs redrawing
				if (prevSelectedIndex != selectedIndex || targetScrollY != scrollY) {
					listDirty = true;
					historyScroll[historyIndex << 1] = selectedIndex;
					if (getSetting("vf") == null) {
						scrollY = targetScrollY;
						historyScroll[(historyIndex << 1) + 1] = scrollY;
					} else {
						dragState = 1;
						dragStartY = scrollY;
						dragDeltaY = targetScrollY - scrollY < 0 ? -1 : 1;
					}
				}
			}
			// Execute script
			runCommands(pendingAction);
			if (dragState == 1 && layoutParams[4] == 0) {
				int delta = (int) System.currentTimeMillis() - dragStartTime;
				int newY = dragStartY + delta * dragDeltaY * 9 / 10;
				if (dragDeltaY > 0 && newY > targetScrollY ||
						dragDeltaY < 0 && newY < targetScrollY) {
					newY = targetScrollY;
					dragState = 0;
					historyScroll[(historyIndex << 1) + 1] = newY;
				}
				scrollY = newY;
				listDirty = true;
			}
			if (dragState != 0 && 1 == layoutParams[4]) {
				int delta = (int) System.currentTimeMillis() - dragStartTime;
				if (1 == dragState) {
					int newX = dragStartX + delta * dragDeltaX / 10;
					int newY = dragStartY + delta * dragDeltaY / 10;
					if (newX < 0) {
						newX = 0;
					}
					if (newX > maxScrollX) {
						newX = maxScrollX;
					}
					if (newY < 0) {
						newY = 0;
					}
					if (newY > maxScrollY) {
						newY = maxScrollY;
					}
					scrollX = newX;
					scrollY = newY;
					if (zoomLevel < 7) {
						scrollX -= scrollX % (tileWidth + tileGap);
						scrollY -= scrollY % (tileWidth + tileGap);
						if (scrollX < 0) {
							scrollX = 0;
						}
					} else if (zoomLevel > 7) {
						scrollX &= 0x7ffffffe;
						scrollY &= 0x7ffffffe;
					}
				} else {
					if (delta >= 500) {
						dragStartTime = (int) System.currentTimeMillis();
						if (2 == dragState) {
							if (zoomLevel != 12) {
								++zoomLevel;
							}
						} else if (zoomLevel != 0) {
							--zoomLevel;
						}
						updateViewport();
						headerDirty = true;
						footerDirty = true;
					}
					dragState = 0;
				}
				listDirty = true;
				historyScroll[(historyIndex << 1) + 1] = scrollY;
			}
		}
		Graphics og = g;
		if (offscreenMode) {
			g = offscreenGraphics;
		}
		if (-1 != redrawRequest) {
			int firstPage = 0;
			redrawRequest = -1;
			// Repaint the visited pages from the last one not named with '*', the lower ones dimmed
			int len = palette.length;
			int dimCount = len - 1;
			int[] dimPalette = new int[len];
			for (int k = 0; k < dimCount; ++k) {
				dimPalette[k] = palette[k] >> 1 & 0x7f7f7f;
			}
			int[] realPalette = palette;
			palette = dimPalette;
			for (int k = 0; k <= historyIndex; ++k) {
				if ('*' != history[(k << 1) + 1].charAt(0)) {
					firstPage = k;
				}
			}
			for (int k = firstPage; k < historyIndex; ++k) {
				loadHistoryEntry(k);
				drawPage(g);
			}
			palette = realPalette;
			loadHistoryEntry(historyIndex);
			drawPage(g);
		} else if (layoutParams != null) {
			drawPage(g);
		}
		if (offscreenMode) {
			og.drawRegion(offscreenImage, 0, 0, canvasHeight, canvasWidth, Sprite.TRANS_ROT90, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawPage(Graphics g) {
		g.setFont(selectFont(layoutParams[0]));
		g.setClip(0, 0, viewWidth, viewHeight);
		if (headerDirty) {
			headerDirty = false;
			Image headerImage = loadImage(headerTexts[0]);
			int textX = 2;
			int textHeight = 0;
			int textWidth = viewWidth;
			if (isFullPage) {
				if (offscreenMode) {
					footerWidth = textWidth(rightLabel) + 16;
					textWidth -= footerWidth;
				}
				if (1 == layoutParams[4] && !offscreenMode) {
					textWidth -= fonts[0].substringWidth(" 10% 16% 25% 33% 50% 66% 75%100%150%200%250%300%400%",
							zoomLevel << 2, 4) + 1 + 2;
				}
			} else {
				textWidth = listWidth;
			}
			fillGradient(g, (palette[20] & 3) == 0, 0, 3 == (palette[20] & 3) ? 0 : 1,
					listX, listY, listWidth, headerHeight);
			if (headerImage != null) {
				drawImageItem(g, headerImage, headerTexts[0], listX + 2,
						listY + (headerHeight - imageHeightFor(headerTexts[0], headerImage)) / 2,
						layoutParams[5]);
				textX = 2 + (2 + headerImage.getWidth());
				textHeight = 0 + (headerHeight - fontHeight) / 2;
				textWidth -= 2 + headerImage.getWidth();
			}
			g.setColor(palette[2]);
			drawText(g, headerTexts[1], listX + textX, listY + textHeight, textWidth, 0, 0);
		}
		if (footerDirty) {
			footerDirty = false;
			int footerLeftX = 2;
			int footerLeftY = viewHeight - fontHeight;
			int rightTextY = footerLeftY;
			int footerRightX;
			if (!offscreenMode) {
				footerRightX = viewWidth - textWidth(rightLabel) - 2;
			} else {
				footerRightX = viewWidth - textWidth(rightLabel) - 2;
				footerLeftX = viewWidth - textWidth(leftLabel) - 2;
				rightTextY = (bodyTop - fontHeight) / 2;
			}
			if (offscreenMode) {
				fillGradient(g, (palette[20] & 3) == 0, 1 < (palette[20] & 3) ? 1 : 0,
						2 == (palette[20] & 3) ? 0 : 1, viewWidth - footerWidth, 0, footerWidth,
						bodyTop);
			}
			fillGradient(g, (palette[20] & 3) == 0, 1 < (palette[20] & 3) ? 1 : 0,
					2 == (palette[20] & 3) ? 0 : 1, 0, footerLeftY, viewWidth, fontHeight);
			g.setColor(palette[2]);
			if (leftLabel != null) {
				g.drawString(leftLabel, footerLeftX, footerLeftY + fontHeight,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			if (rightLabel != null) {
				g.drawString(rightLabel, footerRightX, rightTextY + fontHeight,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			if (10 <= pendingTask) {
				// Progress bar
				int progressEnd = footerRightX - 2;
				if (offscreenMode) {
					progressEnd = viewWidth;
				}
				fillGradient(g, true, 15, 16, 0, footerLeftY, progressEnd, fontHeight);
				String footerLabel = labels[1];
				if (downloadedBytes > 0 && pendingTask != 14) {
					int progressFill = lengthKnown ? progressEnd * downloadedBytes / expectedLength : progressEnd;
					fillGradient(g, true, 17, 18, 0, footerLeftY, progressFill, fontHeight);
					g.setColor(0x888888);
					g.drawLine(progressFill - 1, footerLeftY, progressFill - 1, footerLeftY + fontHeight - 1);
					g.setColor(0xCCCCCC);
					g.drawLine(progressFill, footerLeftY, progressFill, footerLeftY + fontHeight - 1);
					StringBuffer loadingText = new StringBuffer(labels[2]);
					loadingText.append(downloadedBytes >> 10);
					loadingText.append('/');
					if (lengthKnown) {
						loadingText.append(expectedLength >> 10);
					} else {
						loadingText.append("???");
					}
					loadingText.append(" kB");
					footerLabel = loadingText.toString();
				}
				g.setColor(palette[19]);
				g.setFont(fonts[0]);
				int labelWidth = fonts[0].stringWidth(footerLabel);
				g.drawString(footerLabel, 0 + (progressEnd - labelWidth) / 2, footerLeftY + fontHeight,
						Graphics.LEFT | Graphics.BOTTOM);
				if (pendingTask == 14 || downloadedBytes == 0) {
					int dotCount;
					if ((dotCount = (int) (System.currentTimeMillis() % 4096) >> 9) > 3) {
						dotCount = 7 - dotCount;
					}
					g.drawSubstring("...", 0, dotCount, 0 + (progressEnd + labelWidth) / 2,
							footerLeftY + fontHeight, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}
		if (listDirty) {
			listDirty = false;
			// Draw rows
			if (layoutParams[4] == 0) {
				int position = findCellByY(this.scrollY);
				int pixelOffset = position >> 15;
				int cellIndex = position & 0x7fff;
				setCell(cellIndex);
				int cellTop = headerHeight + listY;
				int cellVisibleHeight = listHeight;
				g.setClip(listX, cellTop, listWidth, cellVisibleHeight);
				g.setColor(palette[8]);
				g.fillRect(listX, cellTop, listWidth, cellVisibleHeight);
				int cellY = cellTop + pixelOffset - this.scrollY;
				int lineStart = cellLineStarts[cellIndex];
				do {
					int cellX = 4 + listX;
					int y = cellY;
					int cellHeight = cellHeights[cellIndex];
					int cellMaxWidth = isFullPage ? viewWidth : listWidth;
					cellMaxWidth -= 9;
					byte cellType = cellByte(0);
					byte textAlign = cellByte(5);
					if ((cellIndex & 1) != 0 && (palette[20] & 4) != 0) {
						g.setColor(palette[9]);
						g.fillRect(listX, y, listWidth, cellHeight);
					}
					if (cellIndex != this.selectedIndex) {
						// Normal rows
						if ('b' == cellType) {
							g.setColor(palette[14]);
						} else {
							g.setColor(palette[10]);
						}
					} else {
						// Selected rows
						fillGradient(g, (palette[20] & 8) == 0, 11, 12, listX, y,
								listWidth, cellHeight);
						g.setColor(palette[13]);
					}
					Image itemImage = loadImage(cellString(3));
					String itemText = cellString(2);
					if (itemImage != null) {
						if (itemText == null && textAlign == 1 &&
								(cellX = listX + (cellMaxWidth - itemImage.getWidth()) / 2) < 4 + listX) {
							cellX = 4 + listX;
						}
						drawImageItem(g, itemImage, cellString(3), cellX,
								y + (cellHeight - imageHeightFor(cellString(3), itemImage) >> 1), cellByte(4));
						int imageSpace = 2 + itemImage.getWidth();
						cellX += imageSpace;
						cellMaxWidth -= imageSpace;
					}
					y += 2;
					if ('c' == cellType) {
						int checkSize;
						if ((checkSize = fontHeight) < 12) {
							checkSize = 12;
						} else if (checkSize > 17) {
							checkSize = 17;
						}
						int checkY = y + (fontHeight - checkSize + 3) / 2;
						drawFrame(g, cellX, checkY, checkSize - 3, checkSize - 3);
						int prevColor = g.getColor();
						g.setColor(0xD0D0D0);
						g.drawRect(cellX + 1, checkY + 1, checkSize - 5, checkSize - 5);
						g.setColor(prevColor);
						if (getSetting(cellString(0)) != null) {
							for (int t = 0; t < 3; ++t) {
								g.drawLine(cellX + checkSize / 2 - 2,
										checkY + checkSize - 5 - t, cellX + checkSize - 3,
										checkY + checkSize / 2 - 4 - t);
								g.drawLine(cellX + checkSize / 2 - 2,
										checkY + checkSize - 5 - t, cellX + 2,
										checkY + checkSize - checkSize / 2 - 1 - t);
							}
						}
						cellX += checkSize + 2;
						cellMaxWidth -= checkSize + 2;
					}
					int lineEnd = cellLineStarts[cellIndex + 1];
					if (itemText != null) {
						g.setFont(selectFont(cellByte(1)));
						int textStart = lineBreaks[lineStart];
						for (int lineOffset = lineEnd - lineStart; lineOffset > 1; --lineOffset) {
							int textEnd = lineBreaks[++lineStart];
							int alignedX = cellX;
							if (textAlign != 0) {
								int lineWidth = currentFont.substringWidth(itemText, textStart,
										textEnd - textStart);
								if (textAlign == 1) {
									alignedX += (cellMaxWidth - lineWidth) / 2;
								} else {
									alignedX += cellMaxWidth - lineWidth;
								}
							}
							g.drawSubstring(itemText, textStart, textEnd - textStart, alignedX,
									y + fontHeight, Graphics.LEFT | Graphics.BOTTOM);
							y += fontHeight;
							textStart = textEnd;
						}
						drawText(g, itemText, cellX, y, cellMaxWidth, textStart, textAlign);
						y += fontHeight;
					}
					if (-1 != "peafuni".indexOf(cellType)) {
						++y;
						int fieldWidth = listWidth - 5 - 4;
						if (totalContentHeight > cellVisibleHeight) {
							fieldWidth -= 5;
						}
						drawFrame(g, cellX, y, fieldWidth, fontHeight + 1);
						int prevColor = g.getColor();
						g.setColor(0xD0D0D0);
						g.drawLine(cellX + 1, y + 1, cellX + 1, y + fontHeight);
						g.drawLine(cellX + 1, y + 1, cellX + fieldWidth - 1, y + 1);
						g.setColor(prevColor);
						g.setFont(selectFont(cellByte(1)));
						drawText(g, getSetting(cellString(0)), cellX + 3, y + 1, fieldWidth - 4,
								0, 0);
					}
					cellDataOffset += 6;
					cellTextOffset += 4;
					lineStart = lineEnd;
					cellY += cellHeight;
					++cellIndex;
				} while (cellTop + cellVisibleHeight > cellY && cellIndex != cellCount);
				if (totalContentHeight > cellVisibleHeight) {
					int barSize = this.scrollBarSize;
					int barX = listX + listWidth - barSize;
					if (!isFullPage) {
						barX++;
					}
					drawScrollBar(g, true, barX, cellTop, this.scrollY, barSize,
							cellVisibleHeight, totalContentHeight);
				}
				for (int fx = listX; fx < listX + listWidth; fx += 16) {
					g.drawImage(shadowBand, fx, cellTop, Graphics.LEFT | Graphics.TOP);
					g.drawImage(shadowStrip, fx,
							viewHeight - fontHeight - 1, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				// Image view
				g.setFont(fonts[0]);
				int percentWidth = fonts[0].substringWidth(" 10% 16% 25% 33% 50% 66% 75%100%150%200%250%300%400%",
						zoomLevel << 2, 4) + 1;
				g.setColor(palette[2]);
				g.setClip(0, 0, viewWidth, viewHeight);
				g.drawSubstring(" 10% 16% 25% 33% 50% 66% 75%100%150%200%250%300%400%",
						zoomLevel << 2, 4,
						offscreenMode ? 1 : this.viewWidth - percentWidth,
						!offscreenMode ? fontHeight : viewHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.setClip(0, headerHeight, this.viewWidth, this.listHeight);
				if (scrollAreaWidth < this.viewWidth | scrollAreaHeight < this.listHeight
						| this.contentHeight < this.listHeight
						| this.contentWidth < this.viewWidth) {
					g.setColor(palette[8]);
					g.fillRect(0, this.headerHeight, this.viewWidth, this.listHeight);
				}
				if (7 == zoomLevel) {
					g.drawImage(this.loadedImage, -this.scrollX, this.headerHeight - this.scrollY,
							Graphics.LEFT | Graphics.TOP);
				} else {
					int canvasY = this.headerHeight;
					if (this.virtualHeight < this.listHeight) {
						canvasY += this.listHeight - this.scrollAreaHeight >> 1;
					}
					int canvasX = this.virtualWidth < this.viewWidth ? this.viewWidth - this.scrollAreaWidth >> 1 : 0;
					int vScrollY = this.scrollY;
					if (this.zoomLevel < 7) {
						int j = 0;
						while (j < this.fullRows) {
							for (int t = 0; t < this.tileWidth; ++t) {
								drawTiles(g, canvasX, canvasY++, vScrollY++, -1);
							}
							++j;
							vScrollY += this.tileGap;
						}
						if (this.remainderRows != 0) {
							for (int t = 0; t < this.remainderRows; ++t) {
								drawTiles(g, canvasX, canvasY++, vScrollY++, -1);
							}
						}
					} else {
						for (int j = 0; j < this.fullRows; ++j) {
							drawTiles(g, canvasX, canvasY, vScrollY++, this.tileWidth);
							canvasY += this.tileWidth;
							if (this.tileGap != 0) {
								drawTiles(g, canvasX, canvasY, vScrollY++, this.tileGap);
							}
							canvasY += this.tileGap;
						}
						if (this.remainderRows != 0) {
							drawTiles(g, canvasX, canvasY, vScrollY, this.remainderRows);
						}
					}
				}
				int barSize = this.scrollBarSize;
				int barX = listX + listWidth - barSize;
				if (this.virtualHeight > this.listHeight) {
					drawScrollBar(g, true, barX, this.headerHeight, this.scrollY * this.virtualHeight / this.contentHeight,
							barSize, this.scrollAreaHeight, this.virtualHeight);
				}
				if (this.virtualWidth > this.viewWidth) {
					int barY = this.headerHeight + this.listHeight - barSize;
					drawScrollBar(g, false, 0, barY, this.scrollX * this.virtualWidth / this.contentWidth, barSize,
							this.scrollAreaWidth, this.virtualWidth);
					if (this.virtualHeight > this.listHeight) {
						g.setColor(palette[3]);
						--barSize;
						g.drawRect(barX, barY, barSize, barSize--);
						g.setColor(palette[2]);
						g.fillRect(barX + 1, barY + 1, barSize, barSize);
					}
				}
			}
		}
		if (separatorDirty) {
			separatorDirty = false;
			if (listWidth < viewWidth) {
				g.setClip(0, 0, viewWidth, viewHeight);
				g.setColor(palette[8]);
				g.fillRect(listX, listY + listHeight + headerHeight, listWidth, 1);
				g.setColor(palette[3]);
				drawFrame(g, listX - 1, listY - 1, listWidth + 1,
						listHeight + headerHeight + 1 + 1);
			}
		}
	}

	private void drawImageItem(Graphics g, Image image, String identifier, int destX, int destY, int alignMode) {
		if (alignMode == 0) {
			g.drawImage(image, destX, destY, Graphics.LEFT | Graphics.TOP);
		} else {
			int imageHeight = imageHeightFor(identifier, image);
			int savedX = g.getClipX();
			int savedY = g.getClipY();
			int savedW = g.getClipWidth();
			int savedH = g.getClipHeight();
			int clipY = destY;
			int clipH = imageHeight;
			if (clipY < savedY) {
				clipH -= savedY - clipY;
				clipY = savedY;
			}
			if (savedY + savedH < clipY + clipH) {
				clipH -= clipY + clipH - savedY - savedH;
			}
			g.setClip(savedX, clipY, savedW, clipH);
			g.drawImage(image, destX, destY - imageHeight * alignMode + imageHeight,
					Graphics.LEFT | Graphics.TOP);
			g.setClip(savedX, savedY, savedW, savedH);
		}
	}

	private void drawScrollBar(Graphics g, boolean vertical, int x, int y, int scroll, int thickness, int length, int range) {
		g.setColor(palette[3]);
		if (vertical) {
			g.drawRect(x, y, thickness - 1, length - 1);
			fillGradient(g, false, 4, 5, x + 1, y + 1, thickness - 2, length - 3);
		} else {
			g.drawRect(x, y, length - 1, thickness - 1);
			fillGradient(g, true, 4, 5, x + 1, y + 1, length - 2, thickness - 2);
		}
		int barLength;
		if ((barLength = length * length / range) < 8) {
			barLength = 8;
		}
		int barPos = scroll * (length - barLength) / (range - length);
		g.setColor(palette[3]);
		if (vertical) {
			g.drawRect(x, y + barPos, thickness - 1, barLength);
		} else {
			g.drawRect(x + barPos, y, barLength, thickness - 1);
		}
		g.setColor(palette[6]);
		if (vertical) {
			x++;
			barPos++;
			g.drawLine(x, barPos + y, x + thickness - 3, barPos + y);
		} else {
			x++;
			y++;
			g.drawLine(x + barPos, y, barPos + x, y + thickness - 3);
		}
		if (palette[7] != 0) {
			g.setColor(palette[7]);
		}
		if (vertical) {
			g.drawLine(x, y + barPos + barLength - 2, x + thickness - 3, y + barPos + barLength - 2);
			fillGradient(g, false, 6, 7, x, y + barPos + 1, thickness - 2, barLength - 4);
		} else {
			g.drawLine(barPos + barLength - 1, y, barPos + barLength - 1, y + thickness - 3);
			fillGradient(g, true, 6, 7, barPos + 2, y, barLength - 3, thickness - 2);
		}
	}

	private static void drawFrame(Graphics g, int x, int y, int width, int height) {
		g.drawLine(x + 1, y, x + width - 1, y);
		g.drawLine(x + width, y + 1, x + width, y + height - 1);
		g.drawLine(x + 1, y + height, x + width - 1, y + height);
		g.drawLine(x, y + 1, x, y + height - 1);
	}

	private void drawText(Graphics g, String content, int x, int y, int width, int depth, int alignment) {
		if (content == null || content.equals("")) {
			return;
		}
		// Get the width of the text
		int textWidth;
		if ((textWidth = currentFont.substringWidth(content, depth,
				content.length() - depth)) <= width) {
			if (alignment == 1) {
				x += width - textWidth >> 1;
			} else if (alignment == 2) {
				x += width - textWidth;
			}
			g.drawSubstring(content, depth, content.length() - depth, x, y + fontHeight,
					Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		// Too wide: cut the text and end it with "..."
		int currentWidth = textWidth("...");
		int charIndex = depth;
		while (currentWidth <= width) {
			currentWidth += currentFont.charWidth(content.charAt(charIndex++));
		}
		int trimmedLen = charIndex - (depth + 1);
		g.drawSubstring(content, depth, trimmedLen, x, y + fontHeight,
				Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("...", x + currentFont.substringWidth(content, depth, trimmedLen), y + fontHeight,
				Graphics.LEFT | Graphics.BOTTOM);
	}

	private boolean isSelectable(int idx) {
		byte typeCode;
		if ((typeCode = cellData[idx * 6]) != 'l' &&
				typeCode != 's') {
			return true;
		} else {
			return false;
		}
	}

	private int findCellByY(int yPos) {
		int currentHeight = 0;
		int r = 0;
		while (r < cellCount) {
			if (yPos < currentHeight) {
				return (currentHeight - cellHeights[r - 1]) << 15 | (r - 1);
			}
			currentHeight += cellHeights[r];
			++r;
		}
		if (yPos <= currentHeight) {
			return (currentHeight - cellHeights[cellCount - 1]) << 15 | cellCount - 1;
		} else {
			return 0;
		}
	}

	private int nextSelectable(int startIdx) {
		for (int idx = startIdx; idx < cellCount; ++idx) {
			if (isSelectable(idx)) {
				return idx;
			}
		}
		return -1;
	}

	private int prevSelectable(int startIdx) {
		for (int idx = startIdx; idx >= 0; --idx) {
			if (isSelectable(idx)) {
				return idx;
			}
		}
		return -1;
	}

	private int cellOffset(int targetIdx) {
		int off = 0;
		for (int idx = 0; idx < targetIdx; ++idx) {
			off += cellHeights[idx];
		}
		return off;
	}

	private void handleKey(int keyCode) {
		if (pendingAction == null) {
			if (-6 == keyCode) {
				if (leftAction != null) {
					pendingAction = leftAction;
					return;
				}
				keyCode = Canvas.KEY_NUM5;
			} else if (-7 == keyCode) {
				pendingAction = rightAction;
				return;
			}
		}
		if (layoutParams[4] == 0) {
			int pageSize = listHeight;
			if (Canvas.KEY_NUM5 == keyCode && this.selectedIndex >= 0) {
				setCell(this.selectedIndex);
				byte itemType = cellByte(0);
				String itemKey = cellString(0);
				if ('b' == itemType) {
					pendingAction = cellString(1);
					return;
				}
				if ('c' == itemType) {
					int currentVal = getSetting(itemKey) != null ? 1 : 0;
					setSetting(itemKey, currentVal != 0 ? null : "c");
					if ("lm".equals(itemKey)) {
						setOffscreen(currentVal == 0);
						return;
					}
					listDirty = true;
					footerDirty = true;
					return;
				}
				if (-1 != "peafuni".indexOf(itemType)) {
					pendingSettingKey = itemKey;
					int textMode = 0;
					if ('e' == itemType) {
						textMode = 1;
					}
					if ('n' == itemType) {
						textMode = 2;
					}
					if ('p' == itemType) {
						textMode = 3;
					}
					if ('u' == itemType) {
						textMode = 4;
					}
					if ('f' == itemType) {
						if (fileApiAvailable) {
							pendingRequest = new WorkerThread(1, null, null);
						} else {
							errorCode = 10;
							pendingAction = "g|main|*inf";
						}
					} else {
						openTextBox(cellString(2), getSetting(itemKey), null, cellByte(3), textMode);
					}
				}
			} else if (Canvas.KEY_NUM2 == keyCode) {
				int nextIndex;
				if (this.selectedIndex < 0) {
					if ((nextIndex = prevSelectable(findCellByY(listHeight + scrollY) & 0x7fff)) >= 0 &&
							targetScrollY + listHeight - cellOffset(nextIndex) < cellHeights[nextIndex] / 2) {
						nextIndex--;
						nextIndex = prevSelectable(nextIndex);
					}
				} else {
					nextIndex = prevSelectable(this.selectedIndex - 1);
				}
				if (nextIndex >= 0) {
					int top;
					if ((top = cellOffset(nextIndex)) < targetScrollY) {
						targetScrollY = top;
					} else if (top + cellHeights[nextIndex] > listHeight + scrollY) {
						targetScrollY = top + cellHeights[nextIndex] - listHeight;
					}
					this.selectedIndex = nextIndex;
					return;
				}
				targetScrollY -= scrollStep;
			} else if (Canvas.KEY_NUM8 == keyCode) {
				int cellBottom = pageSize + scrollY;
				int nextIndex;
				if (this.selectedIndex < 0) {
					int position = findCellByY(scrollY);
					int cellIndex = position & 0x7fff;
					if ((position >> 15) != scrollY) {
						++cellIndex;
					}
					nextIndex = nextSelectable(cellIndex);
				} else {
					nextIndex = nextSelectable(this.selectedIndex + 1);
				}
				if (nextIndex >= 0) {
					int top;
					if ((top = cellOffset(nextIndex)) < cellBottom) {
						int close;
						if ((close = top + cellHeights[nextIndex] - cellBottom) >= 0) {
							targetScrollY += close;
						}
						this.selectedIndex = nextIndex;
						return;
					}
					if (top < cellBottom + scrollStep) {
						targetScrollY += top + cellHeights[nextIndex] - cellBottom;
						this.selectedIndex = nextIndex;
						return;
					}
				}
				targetScrollY += scrollStep;
			} else if (Canvas.KEY_NUM4 == keyCode && scrollY != 0 && totalContentHeight > pageSize) {
				targetScrollY -= pageSize - scrollStep;
				this.selectedIndex = -1;
			} else if (Canvas.KEY_NUM6 == keyCode && maxScrollY != scrollY && totalContentHeight > pageSize) {
				targetScrollY += pageSize - scrollStep;
				this.selectedIndex = -1;
			} else if (Canvas.KEY_NUM1 == keyCode || Canvas.KEY_NUM3 == keyCode) {
				targetScrollY = 0;
				this.selectedIndex = nextSelectable(0);
			} else if (Canvas.KEY_NUM9 == keyCode || Canvas.KEY_NUM7 == keyCode) {
				targetScrollY = maxScrollY;
				this.selectedIndex = prevSelectable(cellCount - 1);
			} else if (Canvas.KEY_NUM5 == keyCode && 1 == cellCount && this.selectedIndex < 0) {
				pendingAction = "c|bk";
			}
			if (targetScrollY > maxScrollY) {
				targetScrollY = maxScrollY;
			}
			if (targetScrollY < 0) {
				targetScrollY = 0;
			}
		} else if ((keyCode == Canvas.KEY_NUM0 ||
				keyCode == Canvas.KEY_STAR ||
				-13 == keyCode ||
				-14 == keyCode)
				&&
				fastKeys) {
			// Zoom in or out
			dragState = (Canvas.KEY_NUM0 != keyCode && -13 != keyCode) ? 3 : 2;
			dragStartTime -= 500;
		} else if (keyCode <= Canvas.KEY_NUM9 && keyCode >= Canvas.KEY_NUM1) {
			dragDeltaX = "048345048".charAt(keyCode - Canvas.KEY_NUM1) - '4';
			dragDeltaY = "030444858".charAt(keyCode - Canvas.KEY_NUM1) - '4';
			dragStartX = scrollX;
			dragStartY = scrollY;
			dragState = 1;
		}
	}

	private void updateViewport() {
		// Pixels kept and pixels skipped (or repeated) per step for the zoom level
		tileWidth = "19151312112131112120233040".charAt(zoomLevel << 1) - 48;
		tileGap = "19151312112131112120233040".charAt((zoomLevel << 1) + 1) - 48;
		int tilePitch = tileWidth + tileGap;
		if (zoomLevel < 7) {
			virtualWidth = contentWidth / tilePitch * tileWidth;
			if (contentWidth % tilePitch != 0 && viewWidth < virtualWidth) {
				virtualWidth += tileWidth;
			}
			virtualHeight = this.contentHeight / tilePitch * tileWidth;
			if (this.contentHeight % tilePitch != 0 && listHeight < virtualHeight) {
				virtualHeight += tileWidth;
			}
			scrollAreaWidth = virtualWidth;
			scrollAreaHeight = virtualHeight;
			if (scrollAreaWidth > viewWidth) {
				scrollAreaWidth = viewWidth;
			}
			if (scrollAreaHeight > listHeight) {
				scrollAreaHeight = listHeight;
			}
			if (virtualWidth > viewWidth && virtualHeight > listHeight) {
				scrollAreaWidth -= scrollBarSize;
				scrollAreaHeight -= scrollBarSize;
			}
			fullColumns = scrollAreaWidth / tileWidth;
			sourceWidth = fullColumns * tilePitch;
			maxScrollX = contentWidth - sourceWidth;
			sourceHeight = scrollAreaHeight / tileWidth * tilePitch;
			maxScrollY = this.contentHeight - sourceHeight;
			remainderPixels = viewWidth % tileWidth;
			fullRows = scrollAreaHeight / tileWidth;
			remainderRows = scrollAreaHeight % tileWidth;
			if (remainderRows != 0) {
				maxScrollY -= tilePitch;
			}
			if ((remainderPixels != 0) & (sourceWidth + tilePitch < contentWidth)) {
				sourceWidth += tilePitch;
				maxScrollX -= tilePitch;
			}
		} else if (zoomLevel == 7) {
			scrollAreaWidth = viewWidth;
			scrollAreaHeight = listHeight;
			virtualHeight = this.contentHeight;
			virtualWidth = contentWidth;
			if (virtualWidth > viewWidth && virtualHeight > listHeight) {
				scrollAreaWidth -= scrollBarSize;
				scrollAreaHeight -= scrollBarSize;
			}
			maxScrollX = contentWidth - scrollAreaWidth;
			if (contentWidth < scrollAreaWidth) {
				maxScrollX /= 2;
			}
			maxScrollY = this.contentHeight - scrollAreaHeight;
			if (this.contentHeight < scrollAreaHeight) {
				maxScrollY /= 2;
			}
		} else {
			if (tileGap == 0) {
				virtualWidth = contentWidth * tileWidth;
				virtualHeight = this.contentHeight * tileWidth;
			} else {
				virtualWidth = contentWidth / 2 * tilePitch;
				virtualHeight = this.contentHeight / 2 * tilePitch;
			}
			scrollAreaWidth = virtualWidth;
			scrollAreaHeight = virtualHeight;
			if (scrollAreaWidth > viewWidth) {
				scrollAreaWidth = viewWidth;
			}
			if (scrollAreaHeight > listHeight) {
				scrollAreaHeight = listHeight;
			}
			if (virtualWidth > viewWidth && virtualHeight > listHeight) {
				scrollAreaWidth -= scrollBarSize;
				scrollAreaHeight -= scrollBarSize;
			}
			fullColumns = scrollAreaWidth / tilePitch;
			remainderPixels = scrollAreaWidth % tilePitch;
			fullRows = scrollAreaHeight / tilePitch;
			remainderRows = scrollAreaHeight % tilePitch;
			sourceWidth = fullColumns;
			sourceHeight = fullRows;
			if (tileGap != 0) {
				sourceWidth <<= 1;
				sourceHeight <<= 1;
			}
			if (remainderPixels != 0) {
				sourceWidth++;
			}
			if (remainderRows != 0) {
				sourceHeight++;
			}
			maxScrollX = contentWidth - sourceWidth;
			maxScrollY = this.contentHeight - sourceHeight;
		}
		if (scrollX < 0) {
			scrollX = 0;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
		if (scrollX > maxScrollX) {
			scrollX = maxScrollX;
		}
		if (scrollY > maxScrollY) {
			scrollY = maxScrollY;
		}
	}

	private void runCommands(String script) {
		if (script == null || '/' == script.charAt(0)) {
			return;
		}
		String[] cmdList = splitTokens(script, ';');
		pendingAction = null;
		for (int i = 0; i < cmdList.length; ++i) {
			char kind = cmdList[i].charAt(0);
			String[] args;
			int argIdx = (args = splitTokens(cmdList[i].substring(2), '|')).length - 1;
			while (argIdx >= 0) {
				args[argIdx] = expandVariables(args[argIdx]);
				--argIdx;
			}
			String argA = args[0];
			if ('c' == kind) {
				// Two-letter command code
				int cmd = argA.charAt(0) << 7;
				if (argA.length() > 1) {
					cmd += argA.charAt(1);
				}
				if (14451 == cmd) {
					// "ps" has no effect
				} else if (14178 == cmd) {
					// Clear stored records and cached images
					toggleRecordStore(true);
					try {
						int saveIdx = recordKeys.length - 1;
						while (saveIdx >= 0) {
							String key;
							if ((key = recordKeys[saveIdx]) != null && !key.equals("keys") &&
									!key.equals("values") && !key.equals("fl")) {
								recordStore.deleteRecord(recordIds[saveIdx]);
								recordKeys[saveIdx] = null;
							}
							--saveIdx;
						}
						saveRecordIndex();
					} catch (Exception exception) {
					}
					toggleRecordStore(false);
					for (int m = imageCacheKeys.length - 1; m >= 0; --m) {
						if (imageCacheKeys[m] != null && !imageCacheKeys[m].equals("i")) {
							imageCacheKeys[m] = null;
							imageCache[m] = null;
						}
					}
				} else if (14187 == cmd) {
					WorkerThread queued = this.queuedRequest;
					this.pendingRequest = new WorkerThread(queued.code, queued.address, queued.path);
					this.queuedRequest = null;
					isSettingsImport = false;
				} else if (14704 == cmd) {
					redrawRequest = 0;
				} else if (14838 == cmd) {
					// Save picture: ask for a file name
					if (!fileApiAvailable) {
						errorCode = 10;
						pendingAction = "g|main|*inf";
						return;
					}
					if (getSetting("pp") == null) {
						errorCode = 7;
						pendingAction = "g|main|*err";
						return;
					}
					String pictureName;
					if ((pictureName = getSetting("*pn")) == null) {
						pictureName = "";
					}
					openTextBox(labels[14], pictureName, "c|S2;c|bk", 0, 0);
				} else if (10674 == cmd) {
					if (!"".equals(textBox.getString())) {
						setSetting("*pn", textBox.getString());
						StringBuffer pathBuf = new StringBuffer(getSetting("pp"));
						pathBuf.append(textBox.getString());
						pathBuf.append(".jpg");
						this.pendingRequest = new WorkerThread(5, pathBuf.toString(), null);
					}
				} else if (8780 == cmd) {
					// Delete the selected entry
					this.pendingRequest = new WorkerThread(4, currentDirectory.concat(selectedUrl), null);
				} else if (10574 == cmd) {
					// Rename
					openTextBox(cellString(2), selectedUrl, "c|R2;c|bk", 0, 0);
				} else if (10546 == cmd) {
					if (!"".equals(textBox.getString())) {
						this.pendingRequest = new WorkerThread(4, currentDirectory.concat(selectedUrl), textBox.getString());
					}
				} else if (10704 == cmd) {
					setSetting(pendingSettingKey, currentDirectory);
					pendingAction = "c|bk;c|bk";
				} else if (8644 == cmd) {
					// Create Folder
					openTextBox(cellString(2), "", "c|C2;c|bk", 0, 0);
				} else if (8626 == cmd) {
					this.pendingRequest = new WorkerThread(2, currentDirectory.concat(textBox.getString()).concat("/"), null);
					textBox = null;
				} else if (14692 == cmd) {
					this.pendingRequest = new WorkerThread(1, null, null);
				} else if (13286 == cmd) {
					// Open the selected picture from the phone memory
					actionTemplate = setAttr(labels[15], 'c', cellString(2));
					this.pendingRequest = new WorkerThread(3, currentDirectory.concat(cellString(2)), null);
				} else if (13284 == cmd) {
					// Select entry from directory list
					String src = cellString(2);
					if ("../".equals(src)) {
						int parentEnd;
						if ((parentEnd = currentDirectory.lastIndexOf('/', currentDirectory.length() - 2)) != -1) {
							selectedFileName = currentDirectory.substring(++parentEnd);
							currentDirectory = currentDirectory.substring(0, parentEnd);
						} else {
							selectedFileName = currentDirectory;
							currentDirectory = "/";
						}
					} else if ("/".equals(currentDirectory)) {
						currentDirectory = src;
					} else {
						currentDirectory = currentDirectory.concat(src);
					}
					this.pendingRequest = new WorkerThread(1, null, null);
				} else if (12772 == cmd) {
					rootEntries = buildFileEntries(true);
					directoryEntries = null;
					pendingAction = "g|main|sp";
				} else if (13156 == cmd) {
					if (-1 != selectedIndex) {
						favorites[1 + selectedIndex] = null;
						favorites = dropNulls(favorites, null);
						toggleRecordStore(true);
						writeStringArray("fl", favorites);
						toggleRecordStore(false);
						--selectedIndex;
						historyScroll[historyIndex << 1] = Math.max(0, selectedIndex);
						redrawRequest = historyIndex;
					}
				} else if (13164 == cmd) {
					StringBuffer entryDef = new StringBuffer("t=b c=\"");
					entryDef.append(attrString(actionTemplate, 'c'));
					entryDef.append("\" a=a|");
					entryDef.append(attrString(actionTemplate, 'A'));
					String iconDef;
					if ((iconDef = attrString(actionTemplate, 'i')) != null) {
						entryDef.append(" i=");
						entryDef.append(iconDef);
					}
					String barDef;
					if ((barDef = attrString(actionTemplate, 'y')) != null) {
						entryDef.append(" y=");
						entryDef.append(barDef);
					}
					System.out.println("FL:".concat(entryDef.toString()));
					favorites = appendUnique(favorites, entryDef.toString());
					toggleRecordStore(true);
					writeStringArray("fl", favorites);
					toggleRecordStore(false);
					errorCode = 9;
					pendingAction = "g|main|*inf";
				} else if (14444 == cmd) {
					try {
						loadedImage = Image.createImage(downloadBuffer, 0, downloadedBytes);
					} catch (Exception exception) {
						setSetting("*err", labels[11].concat(exception.toString()));
						pendingAction = "g|main|*err";
						return;
					}
					if (!"pix".equals(history[(historyIndex << 1) + 1])) {
						pushHistory(null, "pix");
					}
					contentWidth = loadedImage.getWidth() & 0x7ffffffe;
					this.contentHeight = loadedImage.getHeight() & 0x7ffffffe;
				} else if (15088 == cmd || 12528 == cmd) {
					StringBuffer query = new StringBuffer("c=gp&p=");
					query.append(actionPath);
					if (getSetting("cz") != null) {
						int h = viewWidth;
						int v = listHeight;
						if (getSetting("sz") == null) {
							if (getSetting("w") != null) {
								h = Integer.parseInt(getSetting("w"));
							}
							if (getSetting("h") != null) {
								v = Integer.parseInt(getSetting("h"));
							}
						}
						query.append("&w=");
						query.append(h);
						query.append("&h=");
						query.append(v);
					}
					this.pendingRequest = new WorkerThread(11, query.toString(), null);
					if (15088 == cmd) {
						pendingAction = "c|bk";
					}
				} else if (13048 == cmd) {
					running = false;
					exitRequested = true;
				} else if (12651 == cmd) {
					--historyIndex;
					redrawRequest = 0;
				} else if (12658 == cmd) {
					this.pendingRequest.code = -2;
					this.pendingRequest = null;
					pendingTask = TASK_NONE;
					redrawRequest = 0;
				} else if (12908 == cmd || 12907 == cmd) {
					pendingEntries = decodeLines(downloadBuffer);
					isSettingsImport = 12907 == cmd;
					if (!isSettingsImport) {
						pendingPageName = this.pendingRequest.path;
						downloadBuffer = null;
						this.pendingRequest = null;
					} else {
						pendingPageName = "*kl";
					}
					pendingNames = new String[10];
					int n = pendingEntries.length - 1;
					while (n >= 0) {
						pendingNames = appendUnique(pendingNames, attrString(pendingEntries[n], 'i'));
						--n;
					}
					pendingNames = dropNulls(pendingNames, null);
					// Request only the images that are neither cached nor stored
					for (n = pendingNames.length - 1; n >= 0; --n) {
						if (-1 != indexOfString(imageCacheKeys, pendingNames[n]) ||
								-1 != indexOfString(recordKeys, pendingNames[n])) {
							pendingNames[n] = null;
						}
					}
					pendingNames = dropNulls(pendingNames, null);
					if (pendingNames.length != 0) {
						StringBuffer query = new StringBuffer("c=gr");
						for (n = 0; n < pendingNames.length; ++n) {
							query.append('&');
							query.append('i');
							query.append(n);
							query.append('=');
							query.append(pendingNames[n]);
						}
						this.pendingRequest = new WorkerThread(10, query.toString(), null);
					} else {
						pendingAction = "c|ds";
					}
				} else if (12915 == cmd) {
					if (!isSettingsImport) {
						pageLines = pendingEntries;
						currentPageName = pendingLinkName;
						pendingEntries = null;
						pendingLinkName = null;
						if (attrChar(pageLines[0], 'k') == '\0') {
							toggleRecordStore(true);
							writeStringArray(currentPageName, pageLines);
							toggleRecordStore(false);
						}
						pendingAction = attrString(pageLines[0], 'a');
						if (attrString(pageLines[0], 'e') != null) {
							historyIndex = -1;
						}
					}
					pushHistory(null, pendingPageName);
				} else if (14700 == cmd) {
					// Store the downloaded images: a table of 4-byte lengths followed by the data
					int off = pendingNames.length << 2;
					toggleRecordStore(true);
					for (int n = 0; n < pendingNames.length; ++n) {
						expectedLength = ((downloadBuffer[n << 2] & 255) << 24) |
								((downloadBuffer[(n << 2) + 1] & 255) << 16) |
								((downloadBuffer[(n << 2) + 2] & 255) << 8) |
								((downloadBuffer[(n << 2) + 3] & 255));
						if (expectedLength != 0) {
							byte[] b = new byte[expectedLength];
							System.arraycopy(downloadBuffer, off, b, 0, expectedLength);
							writeRecord(pendingNames[n], b);
							off += expectedLength;
						}
					}
					toggleRecordStore(false);
					downloadBuffer = null;
					pendingAction = "c|ds";
				}
			} else if ('g' == kind) {
				if (errorCode > 0) {
					setSetting(args[1], labels[errorCode]);
					errorCode = -1;
				}
				if ("*sp".equals(args[1])) {
					if (this.selectedIndex >= 0) {
						setCell(this.selectedIndex);
						selectedUrl = cellString(2);
					}
					if (this.selectedIndex < 0 ||
							"../".equals(selectedUrl)) {
						pushHistory(null, "*sp2");
						return;
					}
				}
				if (argA.equals(currentPageName)) {
					pushHistory(null, args[1]);
				} else if (-1 != indexOfString(recordKeys, argA)) {
					pushHistory(argA, args[1]);
				} else {
					pendingLinkName = argA;
					StringBuffer entryDef = new StringBuffer("c=gd&n=");
					entryDef.append(argA);
					this.pendingRequest = new WorkerThread(12, entryDef.toString(), args[1]);
				}
			} else if ('r' == kind) {
				StringBuffer fc = new StringBuffer("c=rq&n=");
				fc.append(argA);
				for (int n = 1; n < args.length; ++n) {
					fc.append(args[n]);
				}
				this.pendingRequest = new WorkerThread(14, fc.toString(), null);
			} else if ('t' == kind) {
				int[] colors = parseIntList(argA);
				for (int n = colors.length - 1; n >= 0; --n) {
					palette[n] = colors[n];
				}
				if (recordKeys != null) {
					toggleRecordStore(true);
					writeIntArray("cols", palette);
					toggleRecordStore(false);
				}
				redrawRequest = 0;
			} else if ('s' == kind) {
				this.pendingRequest = new WorkerThread(TASK_SMS, argA, args[1]);
			} else if ('e' == kind || 'p' == kind || 'w' == kind) {
				if ('p' == kind) {
					argA = "tel:".concat(argA);
				}
				try {
					App.instance.platformRequest(argA);
				} catch (Exception exception1) {
				}
				if ('e' == kind) {
					pendingAction = "c|ex";
				}
			} else if ('k' == kind) {
				setSetting(argA, args[1]);
				if ("la".equals(argA)) {
					int pageIdx = indexOfString(pageLines, args[1]);
					// Loop until next #
					while (pageLines[++pageIdx].charAt(0) != '#') {
						labels = appendUnique(labels, pageLines[pageIdx]);
					}
				}
			} else if ('d' == kind) {
				// Delete
				toggleRecordStore(true);
				String key = argA;
				int idx = indexOfString(recordKeys, key);
				if (-1 != idx) {
					try {
						recordStore.deleteRecord(recordIds[idx]);
						recordKeys[idx] = null;
						saveRecordIndex();
					} catch (Exception e) {
					}
				}
				toggleRecordStore(false);
			} else if ('f' == kind) {
				int fSize = args[0].charAt(0) - '0';
				fonts[0] = fonts[fSize];
				fonts[1] = fonts[fSize + 3];
				setSetting("df", Integer.toString(fSize));
				pendingAction = "c|rp";
			} else if ('l' == kind) {
				cacheImage(args[0], loadResourceImage(args[1]));
			} else if ('a' == kind) {
				actionTemplate = setAttr(labels[15], 'c', cellString(2));
				if (headerTexts[0] != null) {
					actionTemplate = setAttr(actionTemplate, 'i', headerTexts[0]);
				}
				if (layoutParams[5] != 0) {
					actionTemplate = setAttr(actionTemplate, 'y', Integer.toString(layoutParams[5]));
				}
				actionTemplate = setAttr(actionTemplate, 'A', args[0]);
				actionPath = args[0];
				pendingAction = "c|ap";
			}
		}
	}

	private static String[] splitTokens(String text, char sepChar) {
		int piecesCount = 0;
		int strLength = text.length();
		for (int i = 0; i < strLength; ++i) {
			if (sepChar == text.charAt(i)) {
				++piecesCount;
			}
		}
		if (text.charAt(strLength - 1) != sepChar) {
			++piecesCount;
		}
		String[] tokens = new String[piecesCount];
		int startIdx = 0;
		int tokenIdx = 0;
		while (startIdx < strLength) {
			int foundIdx = text.indexOf(sepChar, startIdx);
			if (-1 == foundIdx) {
				tokens[tokenIdx] = text.substring(startIdx, strLength);
				startIdx = strLength;
			} else {
				tokens[tokenIdx++] = text.substring(startIdx, foundIdx);
				startIdx = foundIdx + 1;
			}
		}
		return tokens;
	}

	private int[] parseIntList(String listStr) {
		int valCount = 0;
		int q = 0;
		int sepPos = 0;
		for (; q < listStr.length(); ++q) {
			if (-1 != " :>,./;-)".indexOf(listStr.charAt(q))) {
				++valCount;
				sepPos = q;
			}
		}
		if (sepPos != q - 1) {
			++valCount;
		}
		int[] outVals = new int[valCount];
		int j = 0;
		int idx = 0;
		int startPos = 0;
		while (j <= sepPos) {
			if (-1 != " :>,./;-)".indexOf(listStr.charAt(j))) {
				outVals[idx++] = parseNumber(listStr, startPos, j - startPos);
				startPos = j + 1;
			}
			++j;
		}
		if (idx != outVals.length) {
			outVals[idx] = parseNumber(listStr, startPos, listStr.length() - startPos);
		}
		return outVals;
	}

	private void setOffscreen(boolean on) {
		offscreenMode = on;
		if (offscreenMode) {
			viewWidth = canvasHeight;
			viewHeight = canvasWidth;
			offscreenImage = Image.createImage(viewWidth, viewHeight);
			offscreenGraphics = offscreenImage.getGraphics();
		} else {
			viewWidth = canvasWidth;
			viewHeight = canvasHeight;
			offscreenImage = null;
			offscreenGraphics = null;
		}
		redrawRequest = 0;
	}

	private void loadHistoryEntry(int hIdx) {
		pageReady = false;
		if (!currentPageName.equals(history[hIdx << 1])) {
			if (-1 == indexOfString(recordKeys, currentPageName)) {
				unstoredName = currentPageName;
				unstoredLines = pageLines;
			}
			currentPageName = history[hIdx << 1];
			toggleRecordStore(true);
			pageLines = currentPageName.equals(unstoredName) ? unstoredLines : readStringArray(history[hIdx << 1]);
			toggleRecordStore(false);
		}
		String pageKey = history[(hIdx << 1) + 1];
		if ("fl".equals(pageKey) && 1 < favorites.length) {
			favorites[0] = pageLines[findPageIndex("fl")];
			parsePage(favorites, pageKey);
		} else if ("sp".equals(pageKey)) {
			parsePage(rootEntries, pageKey);
		} else if ("pix".equals(pageKey)) {
			parsePage(new String[] { actionTemplate }, "pix");
		} else if ("*kl".equals(pageKey)) {
			parsePage(pendingEntries, "*kl");
		} else {
			parsePage(pageLines, pageKey);
		}
		if (hIdx == historyIndex) {
			if (10 <= pendingTask) {
				leftAction = null;
				leftLabel = null;
				rightLabel = labels[0];
				rightAction = "c|br";
			} else {
				rightLabel = headerTexts[2];
				leftLabel = headerTexts[4];
				rightAction = headerTexts[3];
				leftAction = headerTexts[5];
				if (leftAction == null) {
					leftLabel = labels[13];
				}
			}
		}
		if ("fl".equals(pageKey) && 1 == favorites.length) {
			leftAction = null;
			leftLabel = null;
		}
		if (historyScroll[(hIdx << 1) + 1] < 0) {
			// First visit: select the remembered file or the first selectable cell
			int idx = 0;
			if (selectedFileName != null) {
				int textPtr = 2;
				while (idx < cellCount && !cellTexts[textPtr].equals(selectedFileName)) {
					++idx;
					textPtr += 4;
				}
				selectedFileName = null;
			} else {
				idx = nextSelectable(0);
			}
			historyScroll[hIdx << 1] = idx;
			int off;
			if ((off = cellOffset(idx + 1) - listHeight) < 0) {
				off = 0;
			}
			historyScroll[(hIdx << 1) + 1] = off;
		}
		selectedIndex = historyScroll[hIdx << 1];
		scrollY = historyScroll[(hIdx << 1) + 1];
		if (totalContentHeight > listHeight && scrollY > maxScrollY) {
			scrollY = maxScrollY;
		}
		if (1 == layoutParams[4]) {
			updateViewport();
		}
		headerDirty = true;
		footerDirty = true;
		listDirty = true;
		pageReady = true;
	}

	private void pushHistory(String pageName, String viewName) {
		if (pageName == null) {
			pageName = currentPageName;
		}
		int i;
		for (i = 0; i <= historyIndex; i++) {
			if (history[i << 1].equals(pageName) && history[(i << 1) + 1].equals(viewName)) {
				historyIndex = i;
				break;
			}
		}
		if (i > historyIndex) {
			history[(historyIndex < 7 ? ++historyIndex : historyIndex) << 1] = pageName;
			history[(historyIndex << 1) + 1] = viewName;
		}
		historyScroll[(historyIndex << 1) + 1] = -1;
		redrawRequest = 0;
	}

	private void drawTiles(Graphics g, int x, int y, int sy, int rows) {
		int sp = 0;
		int dp = sourceWidth;
		try {
			loadedImage.getRGB(rowBuffer, 0, sourceWidth, scrollX, sy, sourceWidth, 1);
		} catch (Exception e) {
		}
		if (-1 == rows) {
			if (6 == zoomLevel) {
				// Scale 75%
				int i = 0;
				while (i < fullColumns) {
					rowBuffer[dp++] = rowBuffer[sp++];
					rowBuffer[dp++] = rowBuffer[sp++];
					rowBuffer[dp++] = rowBuffer[sp++];
					++i;
					++sp;
				}
			} else if (5 == zoomLevel) {
				// Scale 66%
				int i = 0;
				while (i < fullColumns) {
					rowBuffer[dp++] = rowBuffer[sp++];
					rowBuffer[dp++] = rowBuffer[sp++];
					++i;
					++sp;
				}
			} else {
				int i = 0;
				while (i < fullColumns) {
					rowBuffer[dp++] = rowBuffer[sp++];
					++i;
					sp += tileGap;
				}
			}
			if (remainderPixels != 0) {
				for (int j = 0; j < remainderPixels; ++j) {
					rowBuffer[dp++] = rowBuffer[sp++];
				}
			}
		} else {
			if (8 == zoomLevel) {
				// Scale 150%
				for (int i = 0; i < fullColumns; ++i) {
					int a = rowBuffer[sp++];
					rowBuffer[dp++] = a;
					rowBuffer[dp++] = a;
					int b = rowBuffer[sp++];
					rowBuffer[dp++] = b;
				}
			} else if (9 == zoomLevel) {
				// Scale 200%
				for (int i = 0; i < fullColumns; ++i) {
					int a = rowBuffer[sp++];
					rowBuffer[dp++] = a;
					rowBuffer[dp++] = a;
				}
			} else if (10 == zoomLevel) {
				// Scale 250%
				for (int i = 0; i < fullColumns; ++i) {
					int a = rowBuffer[sp++];
					rowBuffer[dp++] = a;
					rowBuffer[dp++] = a;
					int b = rowBuffer[sp++];
					rowBuffer[dp++] = b;
					rowBuffer[dp++] = b;
					rowBuffer[dp++] = b;
				}
			} else if (11 == zoomLevel) {
				// Scale 300%
				for (int i = 0; i < fullColumns; ++i) {
					int a = rowBuffer[sp++];
					rowBuffer[dp++] = a;
					rowBuffer[dp++] = a;
					rowBuffer[dp++] = a;
				}
			} else if (12 == zoomLevel) {
				// Scale 400%
				for (int i = 0; i < fullColumns; ++i) {
					int a = rowBuffer[sp++];
					rowBuffer[dp++] = a;
					rowBuffer[dp++] = a;
					rowBuffer[dp++] = a;
					rowBuffer[dp++] = a;
				}
			}
			if (remainderPixels != 0) {
				int a = rowBuffer[sp];
				for (int j = 0; j < remainderPixels; ++j) {
					rowBuffer[dp++] = a;
				}
			}
		}
		g.drawRGB(rowBuffer, sourceWidth, scrollAreaWidth, x, y, scrollAreaWidth, 1, true);
		if (-1 != rows) {
			++y;
			for (int n = 1; n < rows; ++n) {
				g.drawRGB(rowBuffer, sourceWidth, scrollAreaWidth, x, y++, scrollAreaWidth, 1, true);
			}
		}
	}

	private static int findAttr(String str, char key) {
		if (str == null) {
			return 0;
		}
		int idx = 1;
		if (key != str.charAt(0) || '=' != str.charAt(1)) {
			idx = 4;
			do {
				if ((idx = str.indexOf('=', idx + 1)) < 0) {
					return 0;
				}
			} while (str.charAt(idx - 1) != key || str.charAt(idx - 2) != ' ');
		}
		++idx;
		int termCode = 32;
		if ('"' == str.charAt(idx)) {
			termCode = 34;
			++idx;
		}
		int max = str.length();
		int i = idx;
		while (idx < max && str.charAt(idx) != termCode) {
			++idx;
		}
		// Length in the upper bits, start in the lower 15 bits
		return idx - i << 15 | i;
	}

	private char attrChar(String str, char attr) {
		int pos;
		if ((pos = findAttr(str, attr)) != 0) {
			return str.charAt(pos & 0x7fff);
		} else {
			return '\u0000';
		}
	}

	private int attrInt(String str, char attr) {
		int pos;
		if ((pos = findAttr(str, attr)) != 0) {
			return parseNumber(str, pos & 0x7fff, pos >> 15);
		} else {
			return 0;
		}
	}

	private String attrString(String str, char attr) {
		int pos;
		if ((pos = findAttr(str, attr)) != 0) {
			int len = pos >> 15;
			int i = pos & 0x7fff;
			return str.substring(i, i + len);
		} else {
			return null;
		}
	}

	private static int parseNumber(String str, int start, int len) {
		int value = 0;
		int base = 10;
		int multiplier = 1;
		boolean usingHex = '#' == str.charAt(start);
		int i = start + (len - 1);
		if (usingHex) {
			base = 16;
			--len;
		}
		for (int j = 0; j < len; ++j) {
			char ch = str.charAt(i - j);
			if (ch >= 'A' && ch <= 'F') {
				ch -= 55;
			} else if (ch >= 'a' && ch <= 'f') {
				ch -= 87;
			} else {
				ch -= 48;
			}
			value += multiplier * ch;
			multiplier *= base;
		}
		return value;
	}

	private String setAttr(String str, char attr, String value) {
		int fb = findAttr(str, attr);
		StringBuffer buf;
		if (fb != 0) {
			int len = (fb >> 15) + 3;
			int i = fb & 0x7fff;
			if (str.charAt(i - 1) == '"') {
				len += 2;
				--i;
			}
			i -= 3;
			if (i < 0) {
				i = 0;
				++len;
			}
			buf = new StringBuffer(str.substring(0, i));
			buf.append(str.substring(i + len));
		} else {
			buf = new StringBuffer(str);
		}
		if (value != null) {
			buf.append(' ');
			buf.append(attr);
			buf.append('=');
			int delim = value.indexOf(' ');
			if (-1 != delim) {
				buf.append('"');
			}
			buf.append(value);
			if (-1 != delim) {
				buf.append('"');
			}
		}
		return buf.toString();
	}

	private Font selectFont(int idx) {
		currentFont = fonts[idx];
		fontHeight = currentFont.getHeight();
		return currentFont;
	}

	private int textWidth(String s) {
		if (s == null) {
			return 0;
		}
		return currentFont.stringWidth(s);
	}

	private void setCell(int idx) {
		cellDataOffset = idx * 6;
		cellTextOffset = idx << 2;
	}

	private byte cellByte(int offset) {
		return cellData[cellDataOffset + offset];
	}

	private String cellString(int offset) {
		return cellTexts[cellTextOffset + offset];
	}

	private Image loadImage(String imgName) {
		if (imgName != null && imageCacheKeys != null) {
			int pos = indexOfString(imageCacheKeys, imgName);
			if (-1 != pos) {
				return imageCache[pos];
			}
			toggleRecordStore(true);
			byte[] data = readRecord(imgName);
			toggleRecordStore(false);
			if (data != null) {
				Image img = Image.createImage(data, 0, data.length);
				cacheImage(imgName, img);
				return img;
			}
		}
		return null;
	}

	private static int imageHeightFor(String imgName, Image img) {
		// A name starting with two digits gives the height of one frame
		if ('0' <= imgName.charAt(0) && '9' >= imgName.charAt(0)) {
			return parseNumber(imgName, 0, 2);
		}
		return img.getHeight();
	}

	private void cacheImage(String imgName, Image img) {
		if (img != null) {
			if (imageCacheKeys == null) {
				imageCacheKeys = new String[1];
				imageCache = new Image[1];
			}
			if (-1 != indexOfString(imageCacheKeys, imgName)) {
				return;
			}
			int free;
			if ((free = firstFreeSlot(imageCacheKeys)) < 0) {
				free = imageCacheKeys.length;
				imageCacheKeys = (String[]) growArray(imageCacheKeys, 4);
				imageCache = (Image[]) growArray(imageCache, 4);
			}
			imageCacheKeys[free] = imgName;
			imageCache[free] = img;
		}
	}

	private int findPageIndex(String pageName) {
		for (int j = 0; j < pageLines.length; ++j) {
			if ('d' == attrChar(pageLines[j], 't') &&
					pageName.equals(attrString(pageLines[j], 'n'))) {
				return j;
			}
		}
		return -1;
	}

	private static Image loadResourceImage(String imgName) {
		try {
			return Image.createImage("/".concat(imgName));
		} catch (Exception exception) {
			return null;
		}
	}

	private void fillGradient(Graphics g, boolean horizontal, int colorA, int colorB, int ox, int oy, int w, int h) {
		int colorFrom = palette[colorA];
		int colorTo = palette[colorB];
		if (colorFrom != 0 && colorTo != 0 && colorFrom != colorTo) {
			// Channels are kept in the upper byte of 16 bits for the fractional steps
			int red = colorFrom >> 8 & 0xFF00;
			int green = colorFrom & 0xFF00;
			int blue = colorFrom << 8 & 0xFF00;
			int steps = w;
			if (horizontal) {
				steps = h;
				--w;
			}
			int dRed = (red - (colorTo >> 8 & 0xFF00)) / steps;
			int dGreen = (green - (colorTo & 0xFF00)) / steps;
			int dBlue = (blue - (colorTo << 8 & 0xFF00)) / steps;
			for (int segment = 0; segment < steps; ++segment) {
				g.setColor((red & 0xFF00) << 8 | green & 0xFF00 | blue >> 8);
				if (horizontal) {
					g.drawLine(ox, oy + segment, ox + w, oy + segment);
				} else {
					g.drawLine(ox + segment, oy, ox + segment, oy + h);
				}
				red -= dRed;
				green -= dGreen;
				blue -= dBlue;
			}
			return;
		}
		int colorMask = colorFrom;
		if (colorFrom == 0) {
			colorMask = colorTo;
		}
		g.setColor(colorMask);
		g.fillRect(ox, oy, w, h + 1);
	}

	private void setSetting(String key, String value) {
		if (key == null) {
			return;
		}
		String[] keys = settingKeys;
		String[] values = settingValues;
		// Keys starting with '*' are kept apart and never saved
		if ('*' == key.charAt(0)) {
			keys = systemKeys;
			values = systemValues;
		}
		int idx = indexOfString(keys, key);
		if (-1 == idx) {
			idx = firstFreeSlot(keys);
			if (-1 == idx) {
				idx = keys.length;
				keys = (String[]) growArray(keys, 4);
				values = (String[]) growArray(values, 4);
			}
			keys[idx] = key;
		}
		values[idx] = value;
		if ('*' == key.charAt(0)) {
			systemKeys = keys;
			systemValues = values;
			return;
		}
		settingKeys = keys;
		settingValues = values;
	}

	private String getSetting(String key) {
		if ('*' == key.charAt(0)) {
			int idx = indexOfString(systemKeys, key);
			if (-1 != idx) {
				return systemValues[idx];
			}
		} else {
			int idx;
			if (-1 != (idx = indexOfString(settingKeys, key))) {
				return settingValues[idx];
			}
		}
		return null;
	}

	private void openTextBox(String title, String text, String action, int size, int type) {
		if (size == 0) {
			size = 32;
			if (0 == type) {
				size = 160;
			} else if (3 == type) {
				size = 16;
			} else if (2 == type) {
				size = 7;
			}
		}
		this.textBoxAction = action;
		textBox = new TextBox(title, text, size, type);
		if (okCommand == null) {
			okCommand = new Command("Ok", Command.OK, 0);
			cancelCommand = new Command(labels[3], Command.CANCEL, 1);
		}
		textBox.setCommandListener(this);
		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);
		running = false;
		Display.getDisplay(App.instance).setCurrent(textBox);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			if (textBoxAction == null) {
				setSetting(pendingSettingKey, textBox.getString());
				textBox = null;
			} else {
				pendingAction = textBoxAction;
			}
		}
		setFullScreenMode(true);
		Display.getDisplay(App.instance).setCurrent(this);
		redrawRequest = 0;
		running = true;
		new Thread(this).start();
	}

	private static Object growArray(Object source, int extra) {
		if (source instanceof String[]) {
			String[] old = (String[]) source;
			String[] newArray = new String[extra + old.length];
			System.arraycopy(old, 0, newArray, 0, old.length);
			return newArray;
		} else if (source instanceof int[]) {
			int[] old = (int[]) source;
			int[] newArray = new int[extra + old.length];
			System.arraycopy(old, 0, newArray, 0, old.length);
			return newArray;
		} else if (source instanceof Image[]) {
			Image[] old = (Image[]) source;
			Image[] newArray = new Image[extra + old.length];
			System.arraycopy(old, 0, newArray, 0, old.length);
			return newArray;
		}
		return null;
	}

	private String[] dropNulls(String[] source, String[] additional) {
		int count = 0;
		for (int j = source.length - 1; j >= 0; --j) {
			if (source[j] != null) {
				++count;
			}
		}
		sortedValues = additional;
		if (count == source.length) {
			return source;
		}
		String[] result = new String[count];
		if (additional != null) {
			sortedValues = new String[count];
		}
		for (int j = source.length - 1; j >= 0; --j) {
			if (source[j] != null) {
				--count;
				result[count] = source[j];
				if (additional != null) {
					sortedValues[count] = additional[j];
				}
			}
		}
		return result;
	}

	private String[] appendUnique(String[] list, String item) {
		if (list != null && item != null) {
			if (-1 != indexOfString(list, item)) {
				return list;
			}
			int idx;
			if ((idx = firstFreeSlot(list)) == -1) {
				idx = list.length;
				list = (String[]) growArray(list, 1);
			}
			list[idx] = item;
		}
		return list;
	}

	private static int indexOfString(String[] array, String key) {
		for (int i = array.length - 1; i >= 0; --i) {
			if (array[i] != null && array[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}

	private static int firstFreeSlot(String[] array) {
		int len = array.length;
		for (int i = 0; i < len; ++i) {
			if (array[i] == null) {
				return i;
			}
		}
		return -1;
	}

	private String[] sortStrings(String[] array, int from, char divider, boolean descending, boolean stable) {
		boolean dirty;
		do {
			dirty = false;
			for (int k = array.length - 1; k > 2; --k) {
				String right = array[k];
				String left = array[k - 1];
				boolean needsSwap = right.length() > left.length();
				if (!right.equals(left)) {
					int len = Math.min(right.length(), left.length());
					for (int j = 0; j < len; ++j) {
						if (right.charAt(j) != left.charAt(j)) {
							needsSwap = right.charAt(j) > left.charAt(j);
							break;
						}
					}
				}
				if (needsSwap) {
					String tmp = array[k];
					array[k] = array[k - 1];
					array[k - 1] = tmp;
					dirty = true;
				}
			}
		} while (dirty);
		// Reverse the tail starting at "from"
		for (int k = array.length - 1; from < k; --k) {
			String tmp = array[from];
			array[from++] = array[k];
			array[k] = tmp;
		}
		return array;
	}

	private String[] buildFileEntries(boolean prependRoots) {
		if (mediaIcons == null) {
			savedIndex = findPageIndex("sp");
			mediaIcons = new String[6];
			for (int w = 0; w < 3; ++w) {
				mediaIcons[w << 1] = attrString(pageLines[savedIndex + 1 + w], 'i');
				mediaIcons[(w << 1) + 1] = attrString(pageLines[savedIndex + 1 + w], 'y');
			}
		}
		String[] newEntries = new String[directoryEntries.length + 2];
		newEntries[0] = pageLines[savedIndex];
		StringBuffer tmpLine = new StringBuffer("t=l f=3 c=\"");
		tmpLine.append(currentDirectory);
		tmpLine.append('"');
		newEntries[1] = tmpLine.toString();
		sortStrings(directoryEntries, 2, '0', false, true);
		for (int w = 0; w < directoryEntries.length; ++w) {
			String entry = directoryEntries[w];
			int isFolder = '/' == entry.charAt(entry.length() - 1) ? 1 : 0;
			tmpLine.delete(0, tmpLine.length());
			tmpLine.append("t=b c=\"");
			tmpLine.append(entry);
			tmpLine.append("\" i=");
			int ix = 0;
			if (isFolder == 0) {
				ix = !entry.endsWith(".JPG") && !entry.endsWith(".jpg") &&
						!entry.endsWith(".PNG") && !entry.endsWith(".png") ? 2 : 4;
			}
			tmpLine.append(mediaIcons[ix++]);
			tmpLine.append(" y=");
			tmpLine.append(mediaIcons[ix]);
			if (isFolder != 0) {
				tmpLine.append(" a=c|gd");
			} else {
				tmpLine.append(" a=c|gf");
			}
			newEntries[w + 2] = tmpLine.toString();
		}
		return newEntries;
	}

	private static byte[] transformBytes(byte[] data) {
		if (data != null) {
			int length;
			int key = length = data.length;
			for (int i = 0; i < length; i++) {
				data[i] ^= (byte) key;
				key = key + i & 0xff;
			}
		}
		return data;
	}

	private static void toggleRecordStore(boolean open) {
		try {
			if (open) {
				if (2 != storeState &&
						storeState != 0) {
					return;
				}
				recordStore = RecordStore.openRecordStore(MEM_ID, true);
				storeState = 1;
				return;
			}
			if (1 != storeState) {
				return;
			}
			recordStore.closeRecordStore();
			storeState = 2;
		} catch (Exception exception) {
		}
	}

	private boolean loadRecordIndex() {
		try {
			byte[] data = recordStore.getRecord(1);
			data = transformBytes(data);
			DataInputStream strm = new DataInputStream(new ByteArrayInputStream(data));
			int n = strm.readInt();
			recordKeys = new String[n + 4];
			recordIds = new int[n + 4];
			int i = 0;
			while (i < n) {
				recordKeys[i] = strm.readUTF();
				recordIds[i++] = strm.readInt();
			}
			return true;
		} catch (Exception exception) {
			try {
				recordStore.addRecord(new byte[] { 0 }, 0, 1);
				recordKeys = new String[16];
				recordIds = new int[16];
			} catch (Exception exception2) {
			}
			return false;
		}
	}

	private void saveRecordIndex() {
		try {
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			DataOutputStream outStrm = new DataOutputStream(bufStream);
			int ki = 0;
			int q = recordKeys.length - 1;
			while (q >= 0) {
				if (recordKeys[q--] != null) {
					++ki;
				}
			}
			outStrm.writeInt(ki);
			for (q = recordKeys.length - 1; q >= 0; --q) {
				String key;
				if ((key = recordKeys[q]) != null) {
					outStrm.writeUTF(key);
					outStrm.writeInt(recordIds[q]);
				}
			}
			byte[] buf = transformBytes(bufStream.toByteArray());
			outStrm.close();
			recordStore.setRecord(1, buf, 0, buf.length);
		} catch (Exception exception) {
		}
	}

	private byte[] readRecord(String key) {
		int idx = indexOfString(recordKeys, key);
		if (-1 != idx) {
			try {
				return transformBytes(recordStore.getRecord(recordIds[idx]));
			} catch (Exception exception) {
			}
		}
		return null;
	}

	private void writeRecord(String key, byte[] data) {
		if (data == null) {
			return;
		}
		byte[] btemp = transformBytes(data);
		try {
			int idx = indexOfString(recordKeys, key);
			if (-1 == idx) {
				int newIndex;
				if ((newIndex = firstFreeSlot(recordKeys)) == -1) {
					newIndex = recordKeys.length;
					recordKeys = (String[]) growArray(recordKeys, 4);
					recordIds = (int[]) growArray(recordIds, 4);
				}
				recordIds[newIndex] = recordStore.addRecord(btemp, 0, btemp.length);
				recordKeys[newIndex] = key;
				saveRecordIndex();
				return;
			}
			recordStore.setRecord(recordIds[idx], btemp, 0, btemp.length);
		} catch (Exception e) {
		}
	}

	private void writeStringArray(String key, String[] data) {
		if (data == null) {
			return;
		}
		int dataLen = data.length;
		try {
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			DataOutputStream outStrm = new DataOutputStream(bufStream);
			outStrm.writeInt(dataLen);
			for (int j = 0; j < dataLen; ++j) {
				String val;
				if ((val = data[j]) == null) {
					val = "null";
				}
				outStrm.writeUTF(val);
			}
			writeRecord(key, bufStream.toByteArray());
			outStrm.close();
			bufStream.close();
		} catch (Exception e) {
		}
	}

	private void writeIntArray(String key, int[] data) {
		if (data == null || data.length <= 0) {
			return;
		}
		try {
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			DataOutputStream outStrm = new DataOutputStream(bufStream);
			outStrm.writeInt(data.length);
			int j = 0;
			while (j < data.length) {
				outStrm.writeInt(data[j++]);
			}
			writeRecord(key, bufStream.toByteArray());
			outStrm.close();
			bufStream.close();
		} catch (Exception e) {
		}
	}

	private int[] readIntArray(String key) {
		byte[] readData;
		if ((readData = readRecord(key)) != null) {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(readData));
			try {
				int hb;
				int[] data = new int[hb = dis.readInt()];
				int i = 0;
				while (i < hb) {
					data[i++] = dis.readInt();
				}
				return data;
			} catch (Exception exception) {
			}
		}
		return null;
	}

	private String[] readStringArray(String key) {
		byte[] readData;
		if ((readData = readRecord(key)) != null) {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(readData));
			String[] data = null;
			try {
				int j;
				data = new String[j = dis.readInt()];
				int val = 0;
				while (val < j) {
					String lv;
					if ((lv = dis.readUTF()).equals("null")) {
						lv = null;
					}
					data[val++] = lv;
				}
			} catch (Exception exception) {
			}
			return data;
		}
		return null;
	}

	final void performRequest(WorkerThread request) {
		String address = request.address;
		String message = request.path;
		if (pendingTask == TASK_SMS) {
			StringBuffer addrBuf = new StringBuffer("sms://");
			if (address != null) {
				for (int j = 0; j < address.length(); ++j) {
					if (Character.isDigit(address.charAt(j)) ||
							address.charAt(j) == '+' && j == 0) {
						addrBuf.append(address.charAt(j));
					}
				}
			}
			addrBuf.append(":5000");
			MessageConnection connection = null;
			try {
				connection = (MessageConnection) Connector.open(addrBuf.toString());
				TextMessage msg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(message);
				connection.send(msg);
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception exception) {
					}
				}
			} catch (Exception e) {
				setSetting("*err", labels[11].concat(e.toString()));
				pendingAction = "g|main|*err";
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception exception1) {
					}
				}
			}
		} else if (pendingTask == 3) {
			// Open a picture from the phone memory
			byte[] data = readFile(address);
			try {
				this.loadedImage = Image.createImage(data, 0, data.length);
				contentWidth = this.loadedImage.getWidth() & 0x7ffffffe;
				this.contentHeight = this.loadedImage.getHeight() & 0x7ffffffe;
				pendingAction = "g|main|pix";
			} catch (Exception e) {
				setSetting("*err", e.toString());
				pendingAction = "g|main|*err";
			}
		} else if (pendingTask == 1) {
			// List the current directory
			directoryEntries = listDirectory(currentDirectory);
			if (directoryEntries != null) {
				pendingAction = "c|cd";
			}
		} else if (pendingTask == 5) {
			// Save file to phone memory
			if (writeFile(address, downloadBuffer)) {
				pendingAction = "c|main|*fs;c|rp";
				errorCode = 8;
				pendingAction = "g|main|*inf;c|rp";
			} else {
				errorCode = 5;
				pendingAction = "g|main|*err";
			}
		} else if (pendingTask == 2) {
			// Create a folder
			if (writeFile(address, null)) {
				pendingAction = "c|rd";
			} else {
				errorCode = 4;
				pendingAction = "g|main|*err";
			}
		} else if (pendingTask == 4) {
			// Rename or delete
			int err = moveOrDeleteFile(address, message);
			if (1 == err) {
				errorCode = 6;
				pendingAction = "g|main|*err";
			} else if (2 == err) {
				errorCode = 5;
				pendingAction = "g|main|*err";
			} else {
				pendingAction = "c|rd";
			}
		} else if (pendingTask < 50) {
			String fullUrl = address;
			if (!address.startsWith("http://")) {
				String serverUrl = getSetting("*ur");
				StringBuffer fullUrlBuf = new StringBuffer(serverUrl == null ? "http://www.server.example/mg/a.php" : serverUrl);
				fullUrlBuf.append('?');
				fullUrlBuf.append(address);
				fullUrlBuf.append("&la=");
				fullUrlBuf.append(getSetting("la"));
				fullUrlBuf.append("&vr=");
				fullUrlBuf.append(getSetting("*vr"));
				String lib;
				if ((lib = getSetting("lib")) != null) {
					fullUrlBuf.append("&lib=");
					fullUrlBuf.append(lib);
				}
				fullUrl = fullUrlBuf.toString();
			}
			StringBuffer urlBuf = new StringBuffer(fullUrl);
			urlBuf.append("&t=");
			urlBuf.append(requestCounter);
			String requestUrl = urlBuf.toString();
			requestCounter = requestCounter + 1 & 0xFF;
			expectedLength = 0;
			downloadBuffer = null;
			DataInputStream istream = null;
			HttpConnection connection = null;
			boolean operationSucceeded = false;
			String errorReason = labels[11];
			try {
				redrawRequest = 0;
				int responseCode;
				if ((responseCode = (connection = (HttpConnection) Connector.open(requestUrl, Connector.READ_WRITE, true))
						.getResponseCode()) == HttpConnection.HTTP_OK) {
					istream = connection.openDataInputStream();
					expectedLength = (int) connection.getLength();
					lengthKnown = true;
					if (expectedLength < 1) {
						expectedLength = DOWNLOAD_CHUNK;
						lengthKnown = false;
					}
					byte[] data = new byte[expectedLength];
					byte[] buffer = new byte[DOWNLOAD_CHUNK >> 3];
					while (true) {
						int txtLen = istream.read(buffer);
						if (-1 == txtLen || -2 == request.code) {
							break;
						}
						if (!lengthKnown && downloadedBytes + txtLen > expectedLength) {
							byte[] longer = new byte[expectedLength + DOWNLOAD_CHUNK];
							System.arraycopy(data, 0, longer, 0, expectedLength);
							expectedLength += DOWNLOAD_CHUNK;
							data = longer;
						}
						System.arraycopy(buffer, 0, data, downloadedBytes, txtLen);
						downloadedBytes += txtLen;
						footerDirty = true;
						repaint();
					}
					if (-2 == request.code) {
						nextRefreshTime = System.currentTimeMillis() + 10000;
					} else {
						if (!lengthKnown) {
							downloadBuffer = new byte[downloadedBytes];
							System.arraycopy(data, 0, downloadBuffer, 0, downloadedBytes);
						} else {
							downloadBuffer = data;
						}
						operationSucceeded = true;
					}
				} else if (HttpConnection.HTTP_NOT_FOUND == responseCode) {
					errorReason = labels[12];
				} else {
					errorReason = errorReason.concat(String.valueOf(responseCode).concat(
							" IOException"));
				}
			} catch (Exception e) {
				errorReason = errorReason.concat(e.toString());
			}
			if (istream != null) {
				try {
					istream.close();
				} catch (Exception exception) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exception) {
				}
			}
			rightAction = null;
			if (operationSucceeded) {
				if (downloadBuffer.length > 2 && downloadBuffer[0] == 'n' && downloadBuffer[1] == '=' &&
						downloadBuffer[2] == '*') {
					pendingAction = "c|dk";
					if (this.queuedRequest == null) {
						this.queuedRequest = request;
					}
				} else if (request.code == 12) {
					pendingAction = "c|dl";
				} else if (request.code == 14) {
					pendingAction = new String(downloadBuffer);
				} else if (request.code == 10) {
					pendingAction = "c|rl";
				} else if (request.code == 11) {
					pendingAction = "c|pl";
				}
			} else if (-2 != request.code) {
				setSetting("*err", errorReason);
				pendingAction = "g|main|*err";
			}
			// Traffic counters
			String val;
			int count = (val = getSetting("*lc")) == null ? 0 : Integer.parseInt(val);
			count++;
			setSetting("*lc", Integer.toString(count));
			count = (val = getSetting("tc")) == null ? 0 : Integer.parseInt(val);
			count++;
			setSetting("tc", Integer.toString(count));
			setSetting("*ll", Integer.toString(((val = getSetting("*ll")) == null ? 0 : Integer.parseInt(val))
					+ downloadedBytes));
			val = getSetting("tl");
			setSetting("tl", Integer.toString(val == null ? downloadedBytes : Integer.parseInt(val) + downloadedBytes));
		}
		pendingTask = TASK_NONE;
		redrawRequest = historyIndex;
		repaint();
		serviceRepaints();
	}

	private String[] readResourceLines(String path) {
		try {
			DataInputStream dis = new DataInputStream(
					getClass().getResourceAsStream(path));
			int availableBytes = dis.available();
			byte[] data = new byte[availableBytes];
			dis.read(data);
			dis.close();
			return decodeLines(data);
		} catch (Exception exception) {
			return null;
		}
	}

	private String[] decodeLines(byte[] data) {
		int count = 0;
		for (int j = data.length - 1; j >= 0; --j) {
			if (data[j] == '\n') {
				++count;
			}
		}
		char[] ca = new char[data.length - count];
		int k = ca.length - 1;
		for (int j = data.length - 1; j >= 0; --j) {
			char c;
			if ((c = (char) data[j]) != '\n') {
				// Bytes from 0xC0 map to the Cyrillic letters
				if (data[j] < 0 && (c = (char) (data[j] + 256)) >= '\u00C0') {
					c += 848;
				}
				ca[k--] = c;
			}
		}
		return splitTokens(new String(ca), '\r');
	}

	private static String[] listDirectory(String dirName) {
		String[] list = null;
		FileConnection connection = null;
		try {
			Enumeration dirEnum;
			if ("/".equals(dirName)) {
				dirEnum = FileSystemRegistry.listRoots();
			} else {
				fileList.addElement("../");
				dirEnum = (connection = (FileConnection) Connector.open(FILE_PROTOCOL
						.concat(dirName), Connector.READ)).list("*", false);
			}
			while (dirEnum.hasMoreElements()) {
				fileList.addElement(dirEnum.nextElement());
			}
			list = new String[fileList.size()];
			fileList.copyInto(list);
			fileList.removeAllElements();
			if (connection != null) {
				connection.close();
			}
		} catch (Exception exception) {
			fileList.removeAllElements();
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exception1) {
				}
			}
		}
		return list;
	}

	private static boolean writeFile(String filePath, byte[] data) {
		try {
			FileConnection fc = (FileConnection) Connector.open(FILE_PROTOCOL
					.concat(filePath), Connector.WRITE);
			if (data == null) {
				fc.mkdir();
			} else {
				fc.create();
				DataOutputStream ostream = fc.openDataOutputStream();
				ostream.write(data);
				ostream.close();
			}
			fc.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] readFile(String filePath) {
		try {
			FileConnection fc = (FileConnection) Connector.open(FILE_PROTOCOL
					.concat(filePath), Connector.READ);
			InputStream istream = fc.openInputStream();
			byte[] b = new byte[(int) fc.fileSize()];
			istream.read(b);
			istream.close();
			fc.close();
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	private static int moveOrDeleteFile(String oldName, String newName) {
		try {
			FileConnection fcon = (FileConnection) Connector.open(FILE_PROTOCOL
					.concat(oldName), Connector.WRITE);
			if (newName == null) {
				fcon.delete();
			} else {
				fcon.rename(newName);
			}
			fcon.close();
			return 0;
		} catch (IllegalArgumentException iaexcept) {
			return 2;
		} catch (Exception e) {
			return 1;
		}
	}
}
