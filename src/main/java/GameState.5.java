import javax.microedition.lcdui.CommandListener;

public class GameState implements Runnable, CommandListener
{
	private static MapObject menuSprite;
	private static MapObject[] layers;
	public static boolean menuAnimation = false;
	private static Resource resource;
	public boolean visible;
	public static boolean paused = false;
	public int[] bonusIds;
	public static ObjectList defaultSlot = new ObjectList();
	/**
	 * Four banks each, chosen by listIndex. activeLists points at one of these two arrays or is
	 * null.
	 */
	public static ObjectList[] equipBanks = new ObjectList[4];
	public static ObjectList[] bankSlots = new ObjectList[4];
	public static ObjectList[] activeLists = null;
	public static int listIndex = 0;
	private static int savedListIndex = 0;
	private static boolean browsing;
	public static int menuIndex;
	public static int panelAction = 11;
	private static int savedPanelAction = 104;
	private static int savedScrollOffset = 0;
	public static int itemIndex;
	private static int savedItemIndex;
	public static boolean optionMode;
	public static int currentItemId;
	private int optionIndex;
	public static MapObject panelSprite;
	private static boolean waiting;
	public static boolean inGame = false;
	private static int dialogType;
	private static MapObject backgroundLayer;
	public static boolean purchaseLocked;
	private boolean comparing = false;
	private static byte[][] tileData;
	private static byte stateCode;
	public static String pendingText;
	public static int tabIndex;
	private static String statusText;
	private static boolean returnToSubmenu;
	private static int optionCount;
	public static boolean gameActive;
	public static byte screen;
	public static int optionAction;
	public static int firstOption;
	private int pageCount;
	private int currentPage;
	public static GameItem selectedItem;
	public static int mapOffsetX;
	public static int mapOffsetY;
	public static boolean iconPending;
	public static int iconIndex;
	public static final int[] cellIndexes;
	private int entryIndex;
	private int entryCount;
	public static int scrollOffset;
	public static int settingIndex;

	/**
	 * Maps the icon cursor to a background action. Unlisted indexes, including the -1 set on
	 * leaving screen 24, play action 1.
	 */
	public static void handleIcons() {
		backgroundLayer.offsetX = 4;
		byte action = 1;
		switch(iconIndex) {
			case 0:
				action = 12;
				break;
			case 1:
				action = 32;
				break;
			case 2:
				action = 7;
				break;
			case 3:
				action = 33;
				break;
			case 4:
				action = 36;
				break;
			case 5:
				action = 9;
				break;
			case 6:
				action = 8;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			default:
				break;
			case 12:
				action = 11;
				break;
			case 14:
				action = 37;
		}

		backgroundLayer.playAction(action, 2, true, true);
	}

	// Left/right key handling for the current screen.
	private void moveHorizontal(boolean left, boolean right) {
		// Screen 40 leaves the idle counter running.
		if (screen != 40) {
			Panel.idleTicks = 0;
		}
		int step = left ? -1 : 1;
		switch (screen) {
			case 0:
				if (gameActive) {
					activeLists = bankSlots;
					// While a game is active the top menu cycles through indexes 7 to 10, and
					// otherwise through 0 to 5.
					if ((menuIndex += step) > 10) {
						menuIndex = 7;
					} else if (menuIndex < 7) {
						menuIndex = 10;
					}
					if (10 == menuIndex) {
						showPrompt(pendingText);
					}
					if (menuIndex == 8 && Panel.entries != null && Panel.entries.length > 7) {
						// Only the last 15 entries stay enabled. With 20 entries, entries 0 to 4
						// are disabled, and with 8 to 15 entries none are.
						for (int i = 0; i < Panel.entries.length - 15; i++) {
							Panel.entries[i].disabled = true;
						}
					}
				} else {
					if (left) {
						if (menuIndex > 0) {
							menuIndex--;
						} else {
							menuIndex = 5;
						}
					} else if (right) {
						if (menuIndex < 5) {
							menuIndex++;
						} else {
							menuIndex = 0;
						}
					}
					refreshMenu();
					if (true == menuAnimation) {
						menuSprite.playAction(menuIndex + 4, 0, true, true);
					}
				}
				System.out.println(new StringBuffer().append(menuIndex).append(" ").toString());
				listIndex = 0;
				return;
			case 2:
				return;
			case 3:
			case 27:
			case 38:
				if (!optionMode) {
					if ((itemIndex += step) < 0) {
						itemIndex = bankSlots[listIndex].size() - 1;
					} else if (itemIndex >= bankSlots[listIndex].size()) {
						itemIndex = 0;
					}
					updateScroll();
					selectedItem = (GameItem) bankSlots[listIndex].elementAt(itemIndex);
					return;
				}
				break;
			case 5:
				if (!optionMode) {
					itemIndex = (itemIndex = (itemIndex += step) == equipBanks[listIndex].size() ? 0 : itemIndex) < 0 ? equipBanks[listIndex].size() - 1 : itemIndex;
					updateScroll();
					selectedItem = (GameItem) equipBanks[listIndex].elementAt(itemIndex);
				}
				break;
			case 11:
			case 12:
			case 19:
				// Adding pageCount first keeps the result non-negative: page 0 of 3 moving left
				// gives (0+3-1)%3 = 2. A pageCount of zero throws ArithmeticException.
				currentPage = (currentPage + pageCount + step) % pageCount;
				updatePage();
				return;
			case 14:
				tabIndex = (tabIndex + 3 + step) % 3;
				updateTab();
				return;
			case 20:
			case 34:
				// Only settings 0 and 1 are adjusted sideways; setting 2 ignores left and right.
				if (settingIndex < 2) {
					Settings.adjust(left);
					return;
				}
				break;
			case 23:
			case 30:
			case 31:
				scrollOffset = 0;
				panelAction += step;
				// The list and the panel action move together. The list wraps over the four banks,
				// and the action wraps within firstOption to firstOption+optionCount-1.
				listIndex = (listIndex = (listIndex += step) == equipBanks.length ? 0 : listIndex) < 0 ? equipBanks.length - 1 : listIndex;
				if (panelAction > firstOption + optionCount - 1) {
					panelAction = firstOption;
				} else if (panelAction < firstOption) {
					panelAction = firstOption + optionCount - 1;
				}
				if (screen != 23 && screen == 31) {
					return;
				}
				break;
			case 24:
				// Sideways movement clamps at the first and last cell instead of wrapping.
				if (left) {
					if (--iconIndex < 0) {
						iconIndex = 0;
					}
				} else if (right && ++iconIndex >= cellIndexes.length) {
					iconIndex = cellIndexes.length - 1;
				}
				handleIcons();
				return;
			case 25:
				if (left) {
					keyOptions(2);
					return;
				}
				keyOptions(3);
				return;
			case 29:
			case 37:
				// Entry cycling applies only when menuIndex is 9 or currentItemId is 23. Otherwise
				// the key does nothing here.
				if (menuIndex != 9 && currentItemId != 23) {
					break;
				}
				entryIndex += step;
				// entryIndex wraps over 0 to entryCount-1.
				entryIndex = entryIndex < 0 ? entryCount - 1 : entryIndex;
				entryIndex = entryIndex > entryCount - 1 ? 0 : entryIndex;
				return;
			case 33:
				if (left) {
					optionIndex--;
					if (optionIndex < 0) {
						optionIndex = 4;
						return;
					}
					break;
				}
				if (right) {
					optionIndex++;
					if (optionIndex > 4) {
						optionIndex = 0;
						return;
					}
				}
				break;
			case 36:
				firstOption = firstOption == 33 ? 32 : 33;
				panelSprite.playAction(firstOption, 5, true, true);
				return;
			case 39:
				if ((optionAction += step) < firstOption) {
					optionAction = firstOption + optionCount - 1;
				} else if (optionAction > firstOption + optionCount - 1) {
					optionAction = firstOption;
				}
				panelSprite.playAction(optionAction, 5, true, true);
				return;
			case 40:
				// Left raises the x offset and right lowers it, five units per key.
				mapOffsetX += left ? 5 : -5;
				return;
			case 42:
				if (34 == panelSprite.getAction()) {
					panelSprite.playAction(35, 5, true, true);
					return;
				}
				panelSprite.playAction(34, 5, true, true);
				return;
			case 43:
				if (left) {
					keyShop(2);
					return;
				}
				keyShop(3);
				return;
			case 44:
				if (left) {
					keyInventory(2);
					return;
				}
				keyInventory(3);
				return;
			case 45:
				if (left) {
					keyStats(2);
					return;
				}
				keyStats(3);
				return;
			default:
				break;
		}
	}

	// Keeps the selected item inside the visible rows of six.
	private static void updateScroll() {
		scrollOffset = 0;
		if (itemIndex >= 12) {
			scrollOffset = ((itemIndex - 12) / 6 + 1) * 6;
		}
		// The formula never exceeds itemIndex, so this clamp only acts when itemIndex is negative,
		// as after wrapping inside an empty list.
		if (scrollOffset > itemIndex) {
			scrollOffset = itemIndex;
		}
	}

	// Up/down key handling for the current screen.
	private void moveVertical(boolean up, boolean down) {
		if (screen != 40) {
			Panel.idleTicks = 0;
		}
		int step = up ? -1 : 1;
		switch (screen) {
			case 0:
				if (gameActive) {
					// While a game is active, down on menu item 8 is the only vertical key
					// handled.
					if (menuIndex == 8 && down) {
						setScreen((byte) 23, false);
						return;
					}
					return;
				}
				if (up) {
					if (menuIndex > 0) {
						menuIndex--;
					} else {
						menuIndex = 5;
					}
				} else if (down) {
					if (menuIndex < 5) {
						menuIndex++;
					} else {
						menuIndex = 0;
					}
				}
				refreshMenu();
				if (menuAnimation) {
					menuSprite.playAction(menuIndex + 4, 0, true, true);
					return;
				}
				return;
			case 3:
			case 5:
			case 26:
			case 27:
			case 28:
				if (!optionMode && 26 != screen) {
					itemIndex += step == 1 ? 6 : -6;
					int count = 0;
					if (activeLists != null) {
						count = activeLists[listIndex].size();
					}
					if (screen == 5) {
						// A jump of one row is clamped to the list ends, not wrapped. With a count
						// of zero the index ends at 0.
						itemIndex = (itemIndex = itemIndex >= count ? count - 1 : itemIndex) < 0 ? 0 : itemIndex;
					} else if (screen == 27 || screen == 3) {
						itemIndex = (itemIndex = itemIndex >= count ? count - 1 : itemIndex) < 0 ? 0 : itemIndex;
					}
					if (itemIndex >= 12) {
						scrollOffset = ((itemIndex - 12) / 6 + 1) * 6;
						// Moving up, the formula leaves the item in the second row, so one more
						// row is added to show it in the first. Index 14 gives 6, then 12.
						if (-1 == step && itemIndex - scrollOffset >= 6) {
							scrollOffset += 6;
						}
					}
					// Below index 12 the previous offset is kept unless it now lies past the
					// selected item.
					if (scrollOffset > itemIndex) {
						scrollOffset = itemIndex;
					}
				}
				if (optionMode && (5 == screen || 3 == screen || 27 == screen || 28 == screen) || 26 == screen) {
					if ((optionAction += step) < firstOption) {
						optionAction = firstOption + optionCount - 1;
					} else if (optionAction > firstOption + optionCount - 1) {
						optionAction = firstOption;
					}
					panelSprite.playAction(optionAction, 5, true, true);
				}
				if (activeLists != null) {
					selectedItem = (GameItem) activeLists[listIndex].elementAt(itemIndex);
				}
				return;
			case 20:
			case 34:
				{
					// Settings wrap over 0 to 2. Index 0 enables, 1 disables, and 2 leaves
					// Settings.enabled as it is.
					if ((settingIndex = (settingIndex = (settingIndex += step) < 0 ? 2 : settingIndex) > 2 ? 0 : settingIndex) == 0) {
						Settings.enabled = true;
					} else if (settingIndex == 1) {
						Settings.enabled = false;
					}
					// Each setting owns a pair of actions. Setting 1 without altStyle plays 66+2+1
					// = 69.
					int action = 66 + (settingIndex << 1);
					int variant = Panel.altStyle ? 0 : 1;
					panelSprite.playAction(action + variant, 5, true, true);
					return;
				}
			case 23:
				return;
			case 24:
				{
					int target = cellIndexes[iconIndex];
					int bestDistance = 100;
					int bestIndex = -1;
					if (up) {
						target -= 5;
					} else if (down) {
						target += 5;
					}
					// Picks the other cell nearest to a spot five positions away. The strict
					// comparison keeps the lowest index on ties, and cells 100 or more away are
					// never chosen.
					for (int i = 0; i < cellIndexes.length; i++) {
						if (i != iconIndex && bestDistance > Math.abs(cellIndexes[i] - target)) {
							bestDistance = Math.abs(cellIndexes[i] - target);
							bestIndex = i;
						}
					}
					// Down from cell 0 always goes to cell 2, whatever the search found.
					if (iconIndex == 0 && down) {
						iconIndex = 2;
					} else if (bestIndex >= 0) {
						iconIndex = bestIndex;
					}
					handleIcons();
					return;
				}
			case 25:
				if (up) {
					keyOptions(0);
					break;
				}
				keyOptions(1);
				break;
			case 30:
				if (down) {
					activeLists = equipBanks;
					itemIndex = 0;
					// The list opens only when the bank's first item is non-null.
					if ((selectedItem = (GameItem) activeLists[listIndex].elementAt(itemIndex)) != null) {
						setScreen((byte) 5, false);
						scrollOffset = 0;
						itemIndex = 0;
						// Entering the list moves actions 106 and 107 up by four, and handleBack
						// takes them down again.
						if (panelAction != 106 && 107 != panelAction) {
							return;
						}
						panelAction += 4;
						return;
					}
				}
				return;
			case 31:
				if (down) {
					setScreen((byte) 3, false);
					return;
				}
				return;
			case 36:
				optionAction = optionAction == 33 ? 32 : 33;
				panelSprite.playAction(optionAction, 5, true, true);
				return;
			case 38:
				{
					itemIndex += step == 1 ? 6 : -6;
					int count = 0;
					if (activeLists != null) {
						count = activeLists[listIndex].size();
					}
					if ((itemIndex = (itemIndex = itemIndex >= count ? count - 1 : itemIndex) < 0 ? 0 : itemIndex) >= 12) {
						scrollOffset = ((itemIndex - 12) / 6 + 1) * 6;
						if (-1 == step && itemIndex - scrollOffset >= 6) {
							scrollOffset += 6;
						}
					}
					if (scrollOffset > itemIndex) {
						scrollOffset = itemIndex;
					}
					selectedItem = (GameItem) bankSlots[listIndex].elementAt(itemIndex);
					return;
				}
			case 39:
			case 41:
				if (41 == screen && !purchaseLocked || 39 == screen) {
					if ((optionAction += step) < firstOption) {
						optionAction = firstOption + optionCount - 1;
					} else if (optionAction > firstOption + optionCount - 1) {
						optionAction = firstOption;
					}
					panelSprite.playAction(optionAction, 5, true, true);
					return;
				}
				return;
			case 40:
				break;
			case 42:
				if (34 == panelSprite.getAction()) {
					panelSprite.playAction(35, 5, true, true);
					return;
				}
				panelSprite.playAction(34, 5, true, true);
				return;
			case 43:
				if (up) {
					keyShop(0);
					return;
				}
				keyShop(1);
				return;
			case 44:
				if (up) {
					keyInventory(0);
					return;
				}
				keyInventory(1);
				return;
			case 45:
				if (up) {
					keyStats(0);
					return;
				}
				keyStats(1);
				return;
			default:
				return;
		}
		// Only screens 25 and 40 reach this pan; every other case returns first.
		mapOffsetY += up ? 5 : -5;
	}

	// Back key handling for the current screen.
	private void handleBack() {
		Panel.idleTicks = 0;
		switch (screen) {
			case 0:
				if (gameActive) {
					MainGame.current.mode = 1;
					((MainGame) this).startLevel();
					return;
				}
				break;
			case 1:
			case 11:
			case 12:
				if (gameActive) {
					((MainGame) this).leaveMenu();
					return;
				}
				setScreen((byte) 0, true);
				return;
			case 2:
				return;
			case 3:
			case 5:
				// The first back press only leaves option mode and restores the default entries. A
				// second press leaves the list.
				if (optionMode) {
					if (activeLists != null) {
						selectedItem = (GameItem) activeLists[listIndex].elementAt(itemIndex);
					}
					optionMode = false;
					Panel.entries = Catalog.defaultEntries;
					return;
				}
				if (browsing) {
					setScreen((byte) 30, false);
					if (panelAction == 116 || 117 == panelAction || panelAction == 110 || 111 == panelAction) {
						panelAction -= 4;
						selectedItem = null;
					}
				} else {
					setScreen((byte) 31, false);
				}
				// Screens 30 and 31 use panel actions four below the list actions. This undoes the
				// +4 added on entry (106/107 to 110/111), once on each path.
				if (panelAction != 116 && 117 != panelAction && panelAction != 110 && 111 != panelAction) {
					break;
				}
				panelAction -= 4;
				selectedItem = null;
				return;
			case 13:
				saveState();
				if (returnToSubmenu) {
					returnToSubmenu = false;
					setScreen((byte) 1, false);
					return;
				}
				setScreen((byte) 0, true);
				return;
			case 14:
				setScreen((byte) 1, true);
				break;
			case 15:
				setScreen((byte) 0, true);
				return;
			case 17:
				setScreen((byte) 0, true);
				return;
			case 18:
				leaveScreen();
				return;
			case 19:
				confirmPage();
				return;
			case 20:
				saveState();
				setScreen((byte) 0, true);
				return;
			case 23:
				panelAction = 104;
				setScreen((byte) 0, false);
				return;
			case 24:
				iconPending = false;
				iconIndex = -1;
				handleIcons();
				setScreen((byte) 0, true);
				return;
			case 25:
				keyOptions(5);
				return;
			case 26:
				((MainGame) this).startLevel();
				return;
			case 27:
				if (optionMode) {
					optionMode = false;
					Panel.setMode(27);
					Panel.setPage(2);
					return;
				}
				setScreen((byte) 23, false);
				return;
			case 28:
				// A comparison returns to its list screen 38 rather than to screen 27.
				if (comparing) {
					setScreen((byte) 38, true);
					return;
				}
				setScreen((byte) 27, true);
				Panel.setPage(0);
				panelSprite.playAction(optionAction, panelSprite.layer, true, true);
				return;
			case 29:
				clearPreview();
				setScreen((byte) 27, true);
				panelSprite.playAction(optionAction, panelSprite.layer, true, true);
				return;
			case 30:
			case 31:
				setScreen((byte) 26, true);
				panelSprite.playAction(optionAction, panelSprite.layer, true, true);
				return;
			case 33:
				setScreen((byte) 32, false);
				return;
			case 34:
			case 42:
				((MainGame) this).leaveMenu();
				return;
			case 35:
				setScreen((byte) 34, true);
				return;
			case 36:
				optionMode = false;
				setScreen((byte) 24, true);
				return;
			case 37:
				optionMode = true;
				firstOption = 32;
				panelSprite.playAction(firstOption, 5, true, true);
				setScreen((byte) 36, false);
				// For these item ids the option screen is skipped and the icon grid reopens
				// directly.
				if (currentItemId != 101 && currentItemId != 137 && currentItemId != 95 && currentItemId != 94 && currentItemId != 132) {
					break;
				}
				optionMode = false;
				setScreen((byte) 24, true);
				clearPreview();
				return;
			case 38:
				// Restores the list position saved before comparing, then reselects that item from
				// activeLists.
				setScreen((byte) 27, false);
				itemIndex = savedItemIndex;
				panelAction = savedPanelAction;
				listIndex = savedListIndex;
				scrollOffset = savedScrollOffset;
				selectedItem = (GameItem) activeLists[listIndex].elementAt(itemIndex);
				comparing = false;
				return;
			case 39:
				optionMode = false;
				setScreen((byte) 24, true);
				return;
			case 40:
				setScreen((byte) 0, true);
				return;
			case 41:
				// The list screen reopens only if an item exists at the saved position in the
				// equipment bank.
				if ((selectedItem = (GameItem) (activeLists = equipBanks)[listIndex].elementAt(itemIndex)) != null) {
					setScreen((byte) 5, false);
					if (panelAction == 106 || 107 == panelAction) {
						panelAction += 4;
					}
					purchaseLocked = false;
					return;
				}
				break;
			case 43:
				keyShop(5);
				return;
			case 44:
				keyInventory(5);
				return;
			case 45:
				keyStats(5);
				return;
			case 46:
				keyDialog(5);
				return;
			case 47:
				setScreen((byte) 44, false);
				refreshInventory();
				return;
			case 48:
				// Leaving a running game resets the menu and world before screen 0 is shown. The
				// menu sprite is left on action 4.
				if (gameActive) {
					inGame = false;
					MapObject.attach(MainGame.current);
					resetMenu();
					((MainGame) this).refresh(false);
					resetWorld();
					menuSprite.playAction(13, menuSprite.layer, true, false);
					refreshMenu();
					if (4 != menuSprite.getAction()) {
						menuSprite.playAction(4, menuSprite.layer, true, true);
					}
				}
				setScreen((byte) 0, false);
				return;
			case 49:
				((MainGame) this).leaveMenu();
				return;
			case 50:
				setScreen((byte) 43, false);
				return;
			case 52:
				if (dialogType == 2) {
					keyDialog(5);
					return;
				}
				keyDialog(5);
				return;
			default:
				break;
		}
	}
}
