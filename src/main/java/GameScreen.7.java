import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import cylalio.mobile.ResourceReader;
import cylalio.mobile.moto.v3.GameSettings;

public final class GameScreen extends BaseScreen {
	short[] activeIds;
	int[][] counts;
	boolean[][] visited;
	static final short[] DEFAULT_ARRAY;
	int TYPE_BYTE;
	int TYPE_BYTE_2D;
	int TYPE_INT;
	int TYPE_INT_2D;
	int scrollX2;
	int scrollY2;
	int levelIndex;
	int TYPE_VECTOR;
	static String debugMessage;

	static boolean debugEnabled = false;
	int tick;
	int[] cellScale;
	Vector sprites;
	Vector effects2;
	short[] currentSprite;
	short[] captionSprite;
	PhoneAnimation renderer;
	static final short[][] enemyTable;
	static final short[] bonusTable;
	int[] cursorPos;
	static final short[][] frameTable;
	String[] hintTexts;
	short[] enemyUnit;
	int[][] moveLog;
	static final short[] abilityTable;
	int[] actionCodes;
	String recordName;
	String[] hintLines;
	int[] hintLayout;
	short[] currentUnit;
	short[] effectB;
	short[] activeSprite;
	short[] enemyStats;
	short[] cursorRow;
	short[] cursor;
	boolean captionDone;
	int[][] cycleTable;
	String levelKey;
	short[] focusUnit;
	boolean endTurnPending;
	boolean busy2;
	boolean cancelled;
	boolean[] crossBlocked;
	boolean[] attackedFlags;
	boolean dragging;
	boolean attackPending;
	boolean pendingDone;
	boolean alive;
	boolean paused;
	boolean finished;
	int actionType;
	int phase;
	int lastCursor;
	int menuChoice;
	int activeSlot;
	int heroState;
	int coins;
	int actionType2;
	private static int cacheSlot;
	int bonusIndex;
	int[] attackerIndex;
	int aliveCount;
	int enemyPhaseEnd;
	int keys;
	int[] costMoves;
	int[] attackScore;
	int[] attackTarget;
	int commandTick;
	int budget;
	int currentBlock;
	int selectIndex;
	int highlightIndex;
	int targetIndex;
	int actionCount;
	int endCode;
	int doneCount;
	int chapter;
	int stageTime;
	short[][] actionRows;
	short[][] linkStates;
	short homePort;
	Vector itemList;
	private static Vector activeSlots;
	public Vector enemies;
	public Vector dialogs;
	Vector actionQueue;
	short[] dialogUnit;
	int[] dialogLayout;
	short[] defaultSprite;
	String hintText;
	short[] hoverTarget;
	Vector notes;

	// Picks the best-scoring hostile unit in range; with moveCostType 0 the
	// unit's movement is added to the range and the target must be reachable.
	private boolean planMove(short[] unit, int index, int moveCostType) {
		costMoves[index] = -1;
		attackerIndex[index] = -1;
		Vector moveData = new Vector();
		for (int i = 0; i < sprites.size(); i++) {
			short[] hostileUnit = (short[]) sprites.elementAt(i);
			if (hostileUnit[30] != unit[30] && hostileUnit[30] != 2 && hostileUnit[31] != 19 && hostileUnit[31] != 26) {
				int ddx = Math.abs(unit[21] - hostileUnit[21]) + Math.abs(unit[22] - hostileUnit[22]);
				int roundRange = (moveCostType == 0 ? moveCost(unit) : 0) + getSpriteFrame(unit, index);
				if (ddx <= roundRange) {
					int scroe = scoreMove(unit, hostileUnit, index);
					int[] a = new int[] { i, scroe, 0 };
					moveData.addElement(a);
				}

			}
		}
		boolean isMoveBest = false;
		int tryCount = 0;
		do {
			int scroeLevel = -1;
			int hostileId = -1;
			int dataPos = -1;
			for (int j = 0; j < moveData.size(); j++) {
				int[] data = (int[]) moveData.elementAt(j);
				// entries marked -1 were already rejected
				if (data[2] != -1) {
					sprites.elementAt(data[0]);
					if (data[1] > scroeLevel) {
						scroeLevel = data[1];
						hostileId = data[0];
						dataPos = j;
					}
				}
			}
			if (hostileId == -1) {
				break;
			}
			int[] a = (int[]) moveData.elementAt(dataPos);
			short[] moveTarget = (short[]) sprites.elementAt(hostileId);
			if (moveCostType == 0 ? canReach(activeSprite, moveTarget, index) : true) {
				isMoveBest = true;
				costMoves[index] = a[1];
				attackerIndex[index] = hostileId;
				crossBlocked[index] = true;
			} else {
				a[2] = -1;
			}
		} while (!isMoveBest);

		return isMoveBest;
	}

	// Picks the best-scoring friendly unit within reach for a support action.
	private boolean planAttack(short[] unit, int index) {
		costMoves[index] = -1;
		attackerIndex[index] = -1;
		Vector attackData = new Vector();
		for (int i = 0; i < sprites.size(); i++) {
			short[] hostileUnit = (short[]) sprites.elementAt(i);
			if (hostileUnit[30] == unit[30] && hostileUnit[30] != 2 && hostileUnit[32] != unit[32] && hostileUnit[20] != 4 && hostileUnit[31] != 19
					&& hostileUnit[31] != 26) {
				int ddx = Math.abs(unit[21] - hostileUnit[21]) + Math.abs(unit[22] - hostileUnit[22]);
				int roundRange = moveCost(unit) + getLoopStep();
				if (ddx <= roundRange) {
					int scroe = scoreAttack(unit, hostileUnit, index);
					if (scroe > 0) {
						int[] a = new int[] { i, scroe, 0 };
						attackData.addElement(a);
					}
				}

			}
		}
		boolean isMoveBest = false;
		int tryCount = 0;
		do {
			int scroeLevel = -1;
			int hostileId = -1;
			int dataPos = -1;
			for (int j = 0; j < attackData.size(); j++) {
				int[] data = (int[]) attackData.elementAt(j);
				// entries marked -1 were already rejected
				if (data[2] != -1) {
					sprites.elementAt(data[0]);
					if (data[1] > scroeLevel) {
						scroeLevel = data[1];
						hostileId = data[0];
						dataPos = j;
					}
				}
			}
			if (dataPos == -1) {
				break;
			}
			int[] a = (int[]) attackData.elementAt(dataPos);
			short[] moveTarget = (short[]) sprites.elementAt(hostileId);
			if (searchCandidates(activeSprite, moveTarget, index)) {
				isMoveBest = true;
				attackScore[index] = a[1];
				attackTarget[index] = hostileId;
				attackedFlags[index] = true;
			} else {
				a[2] = -1;
			}
		} while (!isMoveBest);
		return isMoveBest;
	}

	private void moveToTarget(short[] stableUnit) {
		if (activeSprite[20] != 11) {
			targetIndex = findSprite(null, stableUnit[21], stableUnit[22], 5);
		} else {
			targetIndex = findSprite(null, stableUnit[21], stableUnit[22], 3);
		}
		// the unit picked itself
		if (targetIndex == sprites.indexOf(activeSprite)) {
			return;
		}
		if (targetIndex != -1) {
			enemyUnit = (short[]) sprites.elementAt(targetIndex);
			defaultSprite = enemyUnit;
			if (activeSprite[20] != 11) {
				switch (menuChoice) {
				case 1:
					activeSprite[47]--;
					actionCodes = new int[] { 1, 20, 5 };
					buildImageList(actionCodes);
					strikeRanged(activeSprite, enemyUnit);
					break;
				case 4:
					actionCodes = new int[] { 0, 20, 3, 1, 20, 4 };
					buildImageList(actionCodes);
					strikeTarget(activeSprite, enemyUnit);
					break;
				case 3:
					actionCodes = new int[] { 1, 20, 2 };
					buildImageList(actionCodes);
					exchangeDamage(activeSprite, enemyUnit);
					break;
				default:
					break;
				}
			} else {
				switch (menuChoice) {
				case 4:
					actionCodes = new int[] { 1, 20, 1 };
					buildImageList(actionCodes);
					short oldExp = enemyUnit[43];
					restoreStats(activeSprite, enemyUnit);
					// the restore is paid from the budget; undo it when unaffordable
					int costExp = activeSprite[41];
					int buff = (enemyUnit[43] - oldExp) - costExp;
					if (buff < 0) {
						buff = 0;
					}
					if (budget < buff) {
						enemyUnit[43] = oldExp;
						break;
					}
					budget -= buff;
					break;
				case 3:
					if (activeSprite[44] + activeSprite[45] + activeSprite[46] > 1) {
						actionCodes = new int[] { 1, 20, 0 };
						buildImageList(actionCodes);
						distributeMovement(activeSprite, enemyUnit);
					} else {
						return;
					}
					break;
				case 1:
					actionCodes = new int[] { 1, 20, 0 };
					buildImageList(actionCodes);
					transferShield(activeSprite, enemyUnit);
					break;
				}
			}
			updateUnitStats(activeSprite, enemyUnit);
			boolean rl = applyItem(activeSprite, false);
			applyItem(enemyUnit, false);
			activeSprite[37] = 1;
			if (!rl) {
				setUnitState(activeSprite, 2, 2);
			}
			cancelled = false;
			endTurnPending = true;
		}
	}

	private void handleMenuInput() {
		if (isKeyPressed(11)) {
			selectRoute("/0/1/2");
		} else if (isKeyPressed(18)) {
			setTrack(0, 13);
		} else if (isKeyPressed(16)) {
			if (homePort == currentUnit[20]) {
				if (actionRows[homePort][0] == 0) {
					finishAction(2);
				} else if (actionRows[homePort][0] == 2) {
					finishAction(10);
				} else {
					setLinkIndex(actionRows[homePort][0]);
				}
			} else {
				currentUnit[16] = 1;
				short[] virtualPic = renderer.newDrawDesc(currentUnit[1], currentUnit[2], 3, 8, 2, 0, -1, 0);
				actionQueue.addElement(virtualPic);
				if (debugEnabled) {
					debugMessage = "boat X:" + currentUnit[17] + "boat y:" + currentUnit[18];
				}

			}
		} else if (isKeyPressed(12) || isKeyPressed(14)) {
			if (++activeSlot >= cycleTable.length) {
				activeSlot = 0;
			}
			homePort = (short) cycleTable[activeSlot][0];
			setLinkIndex(actionRows[homePort][0]);
			actionQueue = null;
			actionQueue = buildPathSprites(currentUnit, currentUnit[20], homePort, cycleTable[activeSlot][1]);
		} else if (isKeyPressed(13) || isKeyPressed(15)) {
			if (--activeSlot < 0) {
				activeSlot = (short) cycleTable.length - 1;
			}
			homePort = (short) cycleTable[activeSlot][0];
			setLinkIndex(actionRows[homePort][0]);
			actionQueue = null;
			actionQueue = buildPathSprites(currentUnit, currentUnit[20], homePort, cycleTable[activeSlot][1]);
		}
	}

	private void selectNextUnit() {
		if (isKeyPressed(15)) {
			if (++selectIndex > itemList.size() - 1) {
				selectIndex = 0;
			}
		} else if (isKeyPressed(14)) {
			if (--selectIndex < 0) {
				selectIndex = itemList.size() - 1;
			}
		}
		focusUnit = (short[]) itemList.elementAt(selectIndex);
	}

	private void startMoveAnimation(int peaceType) {
		int actionType = -1;
		if (menuChoice == 1) {
			actionType = 0;
			if (activeSprite[20] != 11 && activeSprite[45] <= 0) {
				return;
			} else if (activeSprite[20] == 11 && activeSprite[47] <= 0) {
				return;
			}
		} else if (menuChoice == 4) {
			actionType = 1;
			if (activeSprite[44] <= 0 && activeSprite[20] != 11) {
				return;
			} else if (activeSprite[20] == 11 && budget <= 0) {
				return;
			}
		} else if (menuChoice == 3) {
			actionType = 2;
			if (activeSprite[46] <= 0 && activeSprite[20] != 11) {
				return;
			}
		}
		if (menuChoice == 0) {
			if (peaceType == 0) {
				actionCount = 2;
				attackPending = false;
				dragging = true;
				activeSprite[36] = 0;
			} else {
				setCaption(9, renderer.stringTables[11][7]);
			}
		} else if (menuChoice == 2) {
			activeSprite[37] = 1;
			setUnitState(activeSprite, 2, 2);
			attackPending = false;
		}
		if (menuChoice != 2 && menuChoice != 0) {
			int ddIndex = 0;
			cancelled = true;
			dragging = false;
			pendingDone = true;
			attackPending = false;
			enemyStats[1] = activeSprite[1];
			enemyStats[2] = activeSprite[2];
			enemyStats[21] = activeSprite[21];
			enemyStats[22] = activeSprite[22];
			enemyStats[23] = activeSprite[23];
			enemyStats[24] = activeSprite[24];
			int pn;
			if (activeSprite[20] != 11) {
				notes = floodReachable(activeSprite, activeSprite[21], activeSprite[22], getSpriteFrame(activeSprite, actionType), true, true, true);
				pn = counts[peaceType][menuChoice];
			} else {
				notes = floodReachable(activeSprite, activeSprite[21], activeSprite[22], getSpriteFrame(activeSprite, actionType), true, true, true);
				pn = moveLog[peaceType][menuChoice];
			}

			pn += 9;
			renderer.changeDrawDescPage(enemyStats, pn, 2, 0, -1, 0);

			visited = markReachable(activeSprite, getSpriteFrame(activeSprite, actionType), notes);
			cursorPos[0] = activeSprite[21];
			cursorPos[1] = activeSprite[22];
		}
	}

	private void handleInput(boolean replaceDebug) {
		if (replaceDebug) {
			if (this.tick != 0) {
				this.tick--;
			}
			if (isKeyPressed(10)) {
				appendInput("#");
			}
			if (isKeyPressed(11)) {
				appendInput("*");
			}
			if (isKeyPressed(2)) {
				appendInput("2");
			}
			if (isKeyPressed(0)) {
				this.tick = 20;
				this.hintText = "";
			}
			System.out.println("|" + this.hintText + " " + this.tick);
			return;
		}

		if (debugEnabled && isKeyPressed(0)) {
			this.updateStats();
		} else if (debugEnabled && isKeyPressed(3)) {
			this.resetCaption();
		} else if (debugEnabled && isKeyPressed(1)) {
			if (sprites == null) {
				return;
			}
			short[] ons = (short[]) sprites.elementAt(0);
			this.setLevel(ons, ons[39] + 1, true);
		} else if (debugEnabled && isKeyPressed(9)) {
			this.finished = true;
		}
	}

	private void handleCursorInput() {
		handleInput(true);
		if (isKeyPressed(12) || isKeyPressed(14)) {
			advanceQueueBackward();
		} else if (isKeyPressed(13) || isKeyPressed(15)) {
			advanceQueueForward();
		} else if (isKeyPressed(16) || isKeyPressed(18)) {
			if (!tryClaimSlot(-1)) {
				setMode(((int[]) activeSlots.elementAt(cacheSlot))[0]);
			}
		}
	}

	private void handleMenuAction() {
		if (isKeyPressed(17)) {
			if (GameSettings.menuMode == 1) {
				clearBuffers();
			} else {
				this.setTrack(0, commandTick);
			}
			return;
		}
		switch (dialogUnit[4]) {

		// load a saved slot
		case 3:
			if (isKeyPressed(12)) {
				if (--this.highlightIndex < 0) {
					this.highlightIndex = 3;
				}
			} else if (isKeyPressed(13)) {
				if (++this.highlightIndex >= 4) {
					this.highlightIndex = 0;
				}
			} else if (isKeyPressed(16)) {
				if (this.hintTexts[this.highlightIndex] != null) {
					if (this.highlightIndex == 3) {
						if (loadMap(3, "SAVED3")) {
							if (bonusIndex >= 0) {
								startLevel(bonusTable[currentUnit[20]], true);
							} else {
								startLevel(Math.abs(bonusIndex), true);
							}
							clearBuffers();
						} else {
							this.setCaption(8, renderer.stringTables[11][4]);
						}
					} else {
						if (loadMap(this.highlightIndex, "SAVED" + this.highlightIndex)) {
							this.resetLevel(false);
							clearBuffers();
						} else {
							this.setCaption(8, renderer.stringTables[11][4]);
						}
					}
				} else {
					this.setCaption(8, renderer.stringTables[11][5]);
				}
			}
			break;

		// save into a slot
		case 2:
			if (this.captionDone) {
				this.captionSprite = null;
				if (saveGame(this.highlightIndex, this.stageTime + "Y" + this.currentBlock + "M" + this.heroState + "D")) {
					this.setCaption(8, renderer.stringTables[11][1]);
					loadHints();
				} else {
					this.setCaption(8, renderer.stringTables[11][2]);
				}
			} else {
				if (isKeyPressed(12)) {
					if (--this.highlightIndex < 0) {
						this.highlightIndex = 2;
					}
				} else if (isKeyPressed(13)) {
					if (++this.highlightIndex >= 3) {
						this.highlightIndex = 0;
					}
				} else if (isKeyPressed(16)) {
					if (this.hintTexts[this.highlightIndex] != null) {
						this.setCaption(9, renderer.stringTables[11][6]);
					} else {
						if (saveGame(this.highlightIndex, this.stageTime + "Y" + this.currentBlock + "M" + this.heroState + "D")) {
							this.setCaption(8, renderer.stringTables[11][1]);
							loadHints();
						} else {
							this.setCaption(8, renderer.stringTables[11][2]);
						}
					}
				}
			}
			break;

		case 1:
			if (isKeyPressed(11)) {
				selectRoute("/0/1/6");
			} else if (isKeyPressed(15)) {
				if (++this.targetIndex >= this.itemList.size()) {
					this.targetIndex = 0;
				}
				hintLayout = null;
			} else if (isKeyPressed(14)) {
				if (--this.targetIndex < 0) {
					this.targetIndex = this.itemList.size() - 1;
				}
				hintLayout = null;
			}
			enemyUnit = (short[]) this.itemList.elementAt(this.targetIndex);
			break;
		case 7:
			if (isKeyPressed(12)) {
				shrinkSpan(this.dialogLayout);
			} else if (isKeyPressed(13)) {
				growSpan(this.dialogLayout);
			}
			break;
		default:
			break;
		}
	}

	private void handleTurnInput() {
		if (this.phase != 1) {
			return;
		} else {

			short[] s = null;
			if (attackPending && isKeyPressed(11)) {
				selectRoute("/0/1/5");
				return;
			}
			if (!cancelled && !dragging && !attackPending && isKeyPressed(11)) {
				selectRoute("/0/1/4");
				return;
			}
			if (isKeyPressed(11)) {
				selectRoute("/0/1");
				return;
			}

			if (!attackPending && !busy2 && !dragging && !cancelled) {
				if (isKeyPressed(18)) {
					setTrack(0, 14);
					return;
				}
			}
			// cycle to the next unit that has not acted yet
			if (actionCount == 0 && !attackPending && !busy2 && !dragging && !cancelled) {

				if (isKeyPressed(17)) {
					int n = 0;
					int bt = 0;
					int currentId;
					short[] nt = null;
					for (currentId = 0; currentId < doneCount; currentId++) {
						if (activeIds[currentId] == activeSprite[32]) {
							break;
						}
					}
					int walkidx = currentId;
					do {
						if (++walkidx >= doneCount) {
							walkidx = 0;
						}
						nt = (short[]) sprites.elementAt(activeIds[walkidx]);
						if (!(nt[37] == -1 && nt[31] != 19 && nt[31] != 26)) {
							nt = null;
						}
						if (walkidx == currentId) {
							break;
						}
					} while (nt == null);

					if (nt != null) {
						placeSprite(cursor, nt[21], nt[22]);
						cursor[34] = 11;
						activeSprite = nt;
						computeViewCells(cursor);
						checkMovement(true);
					}
					hoverTarget = null;
				}
			}

			if (actionCount == 2) {
				if (alive) {
					s = cursor;
				} else if (pendingDone) {
					s = enemyStats;
				} else {
					s = currentSprite;
				}
				if (!attackPending && dragging && isKeyPressed(17)) {
					actionCount = 0;
					placeSprite(activeSprite, cursorPos[0], cursorPos[1]);
					attackPending = true;
					dragging = false;
					computeViewCells(activeSprite);
					checkMovement(true);
				} else if (!attackPending && cancelled && isKeyPressed(17)) {
					cancelled = false;
					attackPending = true;
					pendingDone = false;
					computeViewCells(activeSprite);
					checkMovement(true);
				} else if (!attackPending && dragging && isKeyPressed(16)) {
					if (activeSprite[34] != 11) {
						return;
					}
					// the target cell is occupied
					int tmpdrt = findSprite(activeSprite, activeSprite[21], activeSprite[22], 0);
					if (tmpdrt != -1) {
						return;
					}
					attackPending = true;
					actionType = 1;
					dragging = false;
					int pn = (activeSprite[20] == 11) ? 26 : 25;
					cursorRow = renderer.newDrawDesc(0, 0, pn, 1, 1, 0, -1, 0);
					cursorRow[1] = activeSprite[1];
					cursorRow[2] = activeSprite[2];
					clampToEdges(cursorRow);
				} else if (attackPending && !dragging && isKeyPressed(16)) {
					this.startMoveAnimation(1);
					if (menuChoice != 2 && menuChoice != 0) {
						s = enemyStats;
					} else {
						clearSelection();
					}
				} else if (!attackPending && cancelled && isKeyPressed(16)) {
					moveToTarget(s);
				}
				if (attackPending) {
					if (isKeyPressed(14) && (menuChoice == 4 || menuChoice == 2)) {
						menuChoice -= 2;
					} else if (isKeyPressed(15) && (menuChoice == 0 || menuChoice == 2)) {
						menuChoice += 2;
					} else if (isKeyPressed(12) && (menuChoice == 3 || menuChoice == 2)) {
						menuChoice--;
					} else if (isKeyPressed(13) && (menuChoice == 1 || menuChoice == 2)) {
						menuChoice++;
					}
				}
			} else if (actionCount == 0) {
				if (alive) {
					s = cursor;
				}
				if (pendingDone) {
					s = enemyStats;
				}
				if (!attackPending && !cancelled && isKeyPressed(16)) {
					// select an own unit under the cursor that has not acted yet
					int currentId = findSprite(null, cursor[21], cursor[22], 3);
					if (currentId != -1) {
						short[] currentTarget = (short[]) sprites.elementAt(currentId);
						if (currentTarget[30] == 1 && currentTarget[37] == -1) {
							currentTarget[37] = 1;
							activeSprite = currentTarget;
							cursorPos[0] = activeSprite[21];
							cursorPos[1] = activeSprite[22];
							alive = false;
							attackPending = true;
							this.lastCursor = currentId;
							int pn = (activeSprite[20] == 11) ? 26 : 25;
							cursorRow = renderer.newDrawDesc(0, 0, pn, 0, 1, 0, -1, 0);
							cursorRow[1] = currentTarget[1];
							cursorRow[2] = currentTarget[2];
							clampToEdges(cursorRow);
						}
					}
				} else if (!attackPending && cancelled && isKeyPressed(16)) {
					moveToTarget(s);
				} else if (attackPending && isKeyPressed(17)) {
					// release the selected unit again
					int currentId = findSprite(null, cursor[21], cursor[22], 3);
					if (currentId != -1) {
						short[] currentTarget = (short[]) sprites.elementAt(currentId);
						if (currentTarget[30] == 1 && currentTarget[37] == 1) {
							currentTarget[37] = -1;
							attackPending = false;
							alive = true;
							cursorRow[1] = currentTarget[1];
							cursorRow[2] = currentTarget[2];
						}
					}

				} else if (pendingDone && isKeyPressed(17)) {
					attackPending = true;
					pendingDone = false;
					cancelled = false;
				}
				if (attackPending) {
					if (isKeyPressed(14) && (menuChoice == 4 || menuChoice == 2)) {
						menuChoice -= 2;
					} else if (isKeyPressed(15) && (menuChoice == 0 || menuChoice == 2)) {
						menuChoice += 2;
					} else if (isKeyPressed(12) && (menuChoice == 3 || menuChoice == 2)) {
						menuChoice--;
					} else if (isKeyPressed(13) && (menuChoice == 1 || menuChoice == 2)) {
						menuChoice++;
					}
					if (isKeyPressed(16)) {
						this.startMoveAnimation(0);
						if (menuChoice != 2 && menuChoice != 0) {
							s = enemyStats;
						} else {
							clearSelection();
							s = null;
						}
					}
				}

			}

			// move the chosen marker one cell in the held direction
			if (pendingDone || dragging || s == null || s != currentSprite) {
				if (getKeyHold(14) != 0 && s != null) {
					if (s[34] == 11) {
						s[34] = 9;
						s[28] = (short) (s[21] - 1);
					}
					hoverTarget = null;
				} else if (getKeyHold(15) != 0 && s != null) {
					if (s[34] == 11) {
						s[34] = 10;
						s[28] = (short) (s[21] + 1);
					}
					hoverTarget = null;
				} else if (getKeyHold(12) != 0 && s != null) {
					if (s[34] == 11) {
						s[34] = 7;
						s[29] = (short) (s[22] - 1);
					}
					hoverTarget = null;
				} else if (getKeyHold(13) != 0 && s != null) {
					if (s[34] == 11) {
						s[34] = 8;
						s[29] = (short) (s[22] + 1);
					}
					hoverTarget = null;
				}
			}

		}

	}

	// Restores the game state from a saved record; type 3 also restores the unit list.
	private boolean loadMap(int type, String mid) {
		paused = true;
		try {
			byte[] data;
			if ((data = ResourceReader.readRecord(mid)) == null) {
				return false;
			}
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			int[] header = (int[]) readArray(stream, new int[0]);
			budget = header[0];
			chapter = header[1];
			stageTime = header[2];
			currentBlock = header[3];
			heroState = header[4];
			int activeIndex = header[5];
			doneCount = header[6];
			enemyPhaseEnd = header[7];
			keys = header[8];
			aliveCount = header[9];
			coins = header[10];
			endCode = header[11];
			lastCursor = header[12];
			int levelMajor = header[13];
			int levelMinor = header[14];
			bonusIndex = header[15];
			levelKey = levelMajor + "/" + levelMinor;
			if (type == 3) {
				activeIds = new short[0];
				activeIds = (short[]) readArray(stream, activeIds);
				sprites = new Vector();
				sprites = (Vector) readStructure(stream, sprites);
				activeSprite = (short[]) sprites.elementAt(activeIndex);
			} else {
				itemList = new Vector();
				itemList = (Vector) readStructure(stream, itemList);
			}
			enemies = new Vector();
			dialogs = new Vector();
			enemies = (Vector) readStructure(stream, enemies);
			dialogs = (Vector) readStructure(stream, dialogs);
			actionRows = new short[0][];
			linkStates = new short[0][];
			actionRows = (short[][]) readStructure(stream, actionRows);
			linkStates = (short[][]) readStructure(stream, linkStates);
			currentUnit = new short[0];
			currentUnit = (short[]) readArray(stream, currentUnit);
			homePort = currentUnit[20];
		} catch (Exception e) {
			paused = false;
			return false;
		}
		paused = false;
		return true;
	}

}
