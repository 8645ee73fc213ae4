import java.util.Vector;

import cylalio.mobile.ResourceReader;

public final class GameScreen extends BaseScreen {
	int[][] cellValues;

	boolean[][] cellFlags;

	static final short[] baseTable;

	int TYPE_BYTE;

	int TYPE_BYTE_2D;

	int TYPE_INT;

	int TYPE_INT_2D;

	int TYPE_VECTOR;

	static final short[] bonusTable1;

	static final short[] bonusTable2;

	static final short[] PATH_TABLE;

	Vector effects2;

	static final short[][] frameTable;

	int[][] routeTable;

	static final short[][] attackTable;

	int activeSlot;

	int actionCount;

	int[] dirDx;

	int[] dirDy;

	PhoneAnimation renderer;

	boolean hasEnemies;

	boolean paused;

	boolean busy3;

	boolean finished;

	short[] enemyUnit;

	short[] auraUnit;

	Vector sprites;

	int energy;

	short[] activeUnit;

	String[] hintTexts;

	short[] endPoint;

	Vector moveSteps2;

	short[][] frames;

	short[] attackTemplate;

	short[] effectB;

	short[] attackIcon;

	short[] hudLayer;

	int[] cellScale;

	Vector pathResult;

	int phase;

	int enemyPhaseEnd;

	int chapter;

	static final short[][] menuItems;

	short[] auraArea;

	short[][] actionRows;

	String recordName;

	short[][] cellMap;

	short homePort;

	private int[][] getPortRoutes(int startPortType) {
		int[][] origin = new int[menuItems[startPortType].length][2];
		int legalCount = 0;
		for (int i = 0; i < origin.length; i++) {
			int n = menuItems[startPortType][i] >> 7;
			if (actionRows == null || actionRows[n][1] != 0) {
				origin[i][0] = n;
				origin[i][1] = menuItems[startPortType][i] % 128;
				legalCount++;
				if (debugEnabled) {
					debugMessage = new StringBuffer().append("Port:").append(origin[i][0]).append("  Distance:").append(origin[i][1])
							.toString();
				}
			} else {
				origin[i][0] = -1;
			}
		}
		int[][] routes = new int[legalCount][2];
		for (int i = 0, k = 0; i < origin.length && k < routes.length; i++) {
			if (origin[i][0] != -1) {
				routes[k][0] = origin[i][0];
				routes[k][1] = origin[i][1];
				if (routes[k][0] == homePort) {
					activeSlot = k;
				}
				k++;
			}
		}
		if (activeSlot >= routes.length) {
			activeSlot = 0;
		}
		if (debugEnabled) {
			debugMessage = new StringBuffer().append("TOTAL CAN SELECT=").append(origin.length).append(", 实际可用：").append(routes.length)
					.toString();
		}
		return routes;
	}

	int tick;

	private int expGainFor(short[] actor, short[] subActor, int parmNo) {
		int exp = 0;
		int doubleN = 1;
		if (actor[30] == 1 && actor[38] == 8) {
			doubleN = 2;
		}
		// parmNo selects the situation the experience is awarded for
		switch (parmNo) {
			case 0:
				if (actor[40] - subActor[40] > 0) {
					exp = getMaxHp(subActor) * (1 - (actor[39] - subActor[39]) / 5);
					if (exp < 0) {
						exp = 1;
					}
				} else {
					exp = getMaxHp(subActor) * (1 - (actor[39] - subActor[39]) / 10);
				}
				break;
			case 1:
				exp = expGainFor(actor, subActor, 0) / 6;
				break;
			case 2:
				exp = 7 + actor[39];
				break;
		}
		if (debugEnabled) {
			debugMessage = new StringBuffer().append("获得经验值:").append(exp * doubleN).append(" 修正值：").append(doubleN).toString();
		}
		return exp * doubleN;
	}

	static String debugMessage;

	static boolean debugEnabled = false;

	private static int adjacencyScore(int x, int y, int tx, int ty) {
		if (x - tx <= 1 && x - tx >= -1 && y - ty <= 1 && y - ty >= -1) {
			if (x == tx && y != ty || x != tx && y == ty) {
				return 1;
			} else {
				return 2;
			}
		}
		return -1;
	}

	private int[] findFreeNeighbor(int x, int y, int dis) {
		for (int i = x - dis; i < x + dis * 2; i++) {
			for (int j = y - dis; j < y + dis * 2; j++) {
				if (i != x || j != y) {
					if (!isPassable(i, j)) {
						if (!containsCell(effects2, i, j)) {
							if (findSprite((short[]) null, i, j, 0) == -1) {
								effects2.addElement(new int[] { i, j });
								return new int[] { i, j };
							}
						}
					}
				}
			}
		}
		return null;
	}

	// compares cell coordinates, since int[] equality is by identity
	private static boolean containsCell(Vector cells, int x, int y) {
		for (int k = 0; k < cells.size(); k++) {
			Object cell = cells.elementAt(k);
			if (cell instanceof int[] && ((int[]) cell)[0] == x && ((int[]) cell)[1] == y) {
				return true;
			}
		}
		return false;
	}

	private static int manhattanDistance(int fromX, int fromY, int toX, int toY) {
		return Math.abs(fromX - toX) + Math.abs(fromY - toY);
	}

	public final int getMinRange() {
		return 0;
	}

	private int getDistanceCost(short[] attacker) {
		if (attacker == null) {
			return 1000;
		}
		int distance = 50 * attacker[39];
		return distance;
	}

	private static int compareDirections(int from[], int to[]) {
		if (to[0] > from[0]) {
			return 3;
		} else if (to[0] < from[0]) {
			return 2;
		} else if (to[1] > from[1]) {
			return 1;
		}
		return 0;
	}

	private short[] findNearestEnemy(short[] s) {
		short[] nearestEnemy = null;
		int nearestDist = Integer.MAX_VALUE;
		for (int i = 0; i < sprites.size(); i++) {
			short[] s2 = (short[]) sprites.elementAt(i);
			if (s[30] != s2[30] && s2[31] != 19 && s2[31] != 26 && s2[30] != 2) {
				int dist = manhattanDistance(s[21], s[22], s2[21], s2[22]);
				if (dist < nearestDist) {
					nearestEnemy = s2;
					nearestDist = dist;
				}
			}
		}
		return nearestEnemy;
	}

	private short[] findNearestAlly(short[] s) {
		short[] nearestAlly = null;
		int nearestDist = Integer.MAX_VALUE;
		for (int i = 0; i < sprites.size(); i++) {
			short[] s2 = (short[]) sprites.elementAt(i);
			if (s[30] == s2[30] && s2[31] != 19 && s2[31] != 26 && s2[20] == 4) {
				int dist = manhattanDistance(s[21], s[22], s2[21], s2[22]);
				if (dist < nearestDist) {
					nearestAlly = s2;
					nearestDist = dist;
				}
			}
		}
		return nearestAlly;
	}

	int keys;

	private void advanceTurn() {
		if (busy3) {
			return;
		}
		if (finished) {
			return;
		}
		while (true) {
			lastCursor++;
			if (phase == 2) {
				if (keys < 0 || lastCursor > keys) {
					lastCursor = -1;
					phase = 1;
					actionCount = 0;
					clearFlags2();
					selectNextTarget();
					setTurnState(1, 2);
					chapter++;
					if (chapter % 10 == 0) {
						showEffect(1);
					}
					activeUnit = renderer.newDrawDescSized(0, 0, 33, 10, 2, 0, -1, 0, 1);
					activeUnit[16] = 10;
					return;
				}
			} else if (phase == 0) {
				if (lastCursor > enemyPhaseEnd) {
					lastCursor = -1;
					phase = 2;
					continue;
				}
			} else if (phase == 1) {
				selectNextTarget();
				if (lastCursor == -1) {
					phase = 0;
					continue;
				}
			}
			short[] activeUnit = (short[]) sprites.elementAt(lastCursor);
			if ((phase != 0 || activeUnit[30] != 1 && activeUnit[30] != 2 && activeUnit[31] != 19)
					&& (phase != 2 || activeUnit[30] != 1 && activeUnit[30] != 0)) {
				return;
			}
		}
	}

	int scrollX2, scrollY2;

	private int typeTagOf(Object tab2) {
		if (tab2 instanceof byte[]) {
			return TYPE_BYTE;
		} else if (tab2 instanceof short[]) {
			return scrollX2;
		} else if (tab2 instanceof int[]) {
			return TYPE_INT;
		} else if (tab2 instanceof byte[][]) {
			return TYPE_BYTE_2D;
		} else if (tab2 instanceof short[][]) {
			return scrollY2;
		} else if (tab2 instanceof int[][]) {
			return TYPE_INT_2D;
		} else if (tab2 instanceof Vector) {
			return TYPE_VECTOR;
		} else if (tab2 instanceof String) {
			return delay;
		}
		return levelIndex;
	}

	int delay, levelIndex;

	private Vector buildPathSprites(short[] activeUnit, int from, int desc, int steps) {
		Vector vector = new Vector();
		if (from == desc) {
			return vector;
		}
		int x = cellMap[from][0];
		int y = cellMap[from][1];
		short endX = cellMap[desc][0];
		short endY = cellMap[desc][1];
		int[] offset = relativeOffset(from, desc);
		short stepX = (short) (offset[0] / steps);
		short stepY = (short) (offset[1] / steps);
		activeUnit[17] = stepX;
		activeUnit[18] = stepY;
		activeUnit[19] = (short) steps;
		for (int i = 0; i < steps; i++) {
			x += stepX;
			y += stepY;
			vector.addElement(renderer.newDrawDesc(x, y, 3, 9, 2, 0, -1, 0));
		}
		vector.addElement(renderer.newDrawDesc(endX, endY, 3, 9, 2, 0, -1, 0));
		return vector;
	}

	static int scrollX, scrollY;

	int lastCursor;

	int heroPoints;

	static final String[] levelNames;

	private static short[][] buildTerrainTable() {
		short[][] spTable = new short[25][3];
		for (int i = 0; i < spTable.length; i++) {
			spTable[i][2] = bonusTable2[i];
			spTable[i][0] = 0;
			spTable[i][1] = 1;
			if (spTable[i][2] == -1) {
				spTable[i][0] = 2;
			} else if (spTable[i][2] == 0) {
				spTable[i][0] = 1;
			}
			for (int j = PATH_TABLE.length - 1; j > 0; j--) {
				if (PATH_TABLE[j] == i) {
					spTable[i][1] = 0;
					break;
				}
			}
		}
		return spTable;
	}

	private static int zero() {
		return 0;
	}

	private int getExpOf(short[] defender2) {
		return moveCost(defender2);
	}

	private int getHpLoss(short[] defender) {
		return getMaxDefense(defender) - defender[47];
	}

	private static int getStatBonus(short[] unit, int statId) {
		if (statId == 43) {
			return 50 + unit[39] * 12 + unit[41];
		} else if (statId == 48) {
			return 2 * unit[39];
		}
		return 0;
	}

	private int getAttackPower(short[] attacker2) {
		int ret = 0;
		if (attacker2[38] == 20) {
			ret = (attacker2[39] * 3 + attacker2[41] / 15) * 2;
		} else {
			ret = attacker2[39] * 3 + attacker2[41] / 15;
		}
		return ret;
	}

	private void randomizeCursor(short[] s) {
		if (ResourceReader.nextInt(100) < 50) {
			cursorTarget[0] = s[21] + ResourceReader.nextInt(5);
		} else {
			cursorTarget[0] = s[21] - ResourceReader.nextInt(5);
		}
		if (ResourceReader.nextInt(100) < 50) {
			cursorTarget[1] = s[22] + ResourceReader.nextInt(5);
		} else {
			cursorTarget[1] = s[22] - ResourceReader.nextInt(5);
		}
	}

	int[] cursorTarget;

	private static int getSpeedFactor(int i) {
		int s = 0 == i ? 5 : 1;
		return s;
	}

	private static int getDefaultStep() {
		return 1;
	}

	private Vector floodReachable(short[] actor, int startX, int startY, int maxMove, boolean unreachable, boolean unreachable2,
			boolean unreachable3) {
		// node: x, y, remaining move
		Vector nodes = new Vector();
		nodes.addElement(new int[] { startX, startY, maxMove });
		int size = 0;
		for (int i = 0; i <= size; i++) {
			int[] parent = (int[]) nodes.elementAt(i);
			for (int k = 0; k < 4; k++) {
				int nextX = parent[0] + dirDx[k];
				int nextY = parent[1] + dirDy[k];
				int remaining = parent[2] - getDefaultStep();
				int existed = findExistingNode(nextX, nextY, i, size, nodes);
				int existedNearest = indexOfNode(nextX, nextY, i, nodes);
				if (unreachable3 || !isPassable(nextX, nextY)) {
					if (!unreachable2 && !unreachable) {
						if (nextX == 13) {
							debugMessage = "ssdfssf";
						}
						if (findSprite(actor, nextX, nextY, 0) != -1) {
							continue;
						}
					} else if (!unreachable2 && unreachable) {
						if (nextX == 13 && nextY == 14) {
							debugMessage = "ssdfssf";
						}
						if (findSprite(actor, nextX, nextY, 2) != -1) {
							continue;
						}
					} else if (!unreachable && unreachable2 && findSprite(actor, nextX, nextY, 1) != -1) {
						continue;
					}
					if (remaining >= 0 && existedNearest <= -1) {
						if (existed > -1) {
							int[] node = (int[]) nodes.elementAt(existed);
							if (remaining < node[2]) {
								node[2] = remaining;
							}
						} else {
							size++;
							nodes.addElement(new int[] { nextX, nextY, remaining });
						}
					}
				}
			}
		}
		return nodes;
	}

	private boolean[][] markReachable(short[] actor, int range, Vector path) {
		boolean[][] selfRangeFlag = (boolean[][]) createTriangleFlags(range);
		for (int i = 0; i < path.size(); i++) {
			int[] pos = (int[]) path.elementAt(i);
			int offsetX = pos[0] - actor[21];
			int offsetY = pos[1] - actor[22];
			if (offsetX == 0 && offsetY == 7) {
				debugMessage = "dfsdf";
			}
			setCell(selfRangeFlag, offsetX, offsetY, true);
		}
		return selfRangeFlag;
	}

	private void tracePath(short[] actor, Vector path, boolean[][] reachable, boolean enemyTile) {
		moveSteps2 = new Vector();
		int i = path.size() - 1;
		int[] enemyPos = null;
		while (--i != -1) {
			int[] curNode = (int[]) path.elementAt(i);
			int[] nextNode = (int[]) path.elementAt(i + 1);
			if (!isWalkable(reachable, curNode[0] - actor[21], curNode[1] - actor[22])) {
				break;
			}
			if (!enemyTile && findSprite(actor, curNode[0], curNode[1], 0) != -1) {
				enemyPos = nextNode;
				break;
			}
			int[] t = new int[3];
			t[0] = curNode[0] * cellScale[0] + scrollX;
			t[1] = curNode[1] * cellScale[1] + scrollY;
			t[2] = compareDirections(nextNode, curNode);
			moveSteps2.addElement(t);
		}
		if (enemyPos != null) {
			int[] start = (int[]) path.elementAt(0);
			boolean random = randomSide();
			pathResult = findPath(actor, (short) enemyPos[0], enemyPos[1], start[0], start[1], 100, false, false, random);
			if (pathResult == null) {
				int[] freeNode = findFreeTile(actor, start[0], start[1]);
				if (freeNode == null) {
					return;
				}
				pathResult = findPath(actor, enemyPos[0], enemyPos[1], freeNode[0], freeNode[1], 100, false, false, random);
				if (pathResult == null) {
					return;
				}
			}
			for (i = pathResult.size() - 2; i >= 0; i--) {
				int[] curNode = (int[]) pathResult.elementAt(i);
				int[] nextNode = (int[]) pathResult.elementAt(i + 1);
				if (!isWalkable(reachable, curNode[0] - actor[21], curNode[1] - actor[22])) {
					return;
				}
				int[] t = new int[3];
				t[0] = curNode[0] * cellScale[0] + scrollX;
				t[1] = curNode[1] * cellScale[1] + scrollY;
				t[2] = compareDirections(nextNode, curNode);
				moveSteps2.addElement(t);
			}
		}
	}

	private int lengthOfArray(int type, Object tab, int index) {
		if (type == TYPE_BYTE_2D) {
			return ((byte[][]) tab)[index].length;
		} else if (type == scrollY2) {
			return ((short[][]) tab)[index].length;
		} else if (type == this.TYPE_INT_2D) {
			return ((int[][]) tab)[index].length;
		} else if (type == TYPE_VECTOR) {
			short[] desA;
			// noinspection RedundantCast
			return (desA = (short[]) ((Vector) tab).elementAt(index)).length;
		}
		return -1;
	}

	private int getSpriteFrame(short[] s, int kind) {
		int animType = 0;
		if (s[30] == 0) {
			animType = s[20] - 0;
		} else if (s[30] == 1) {
			animType = s[20] - 7;
		} else {
			return 1;
		}
		if (kind == 0) {
			return frameTable[0][animType] + (s[38] == 13 ? 1 : 0);
		} else if (kind == 1) {
			return frameTable[1][animType];
		}
		return 1;
	}

	private int scoreAttack(short[] attacker2, short[] defender2, int mode) {
		if (mode == 1) {
			int v = getMaxDefense(defender2) - defender2[47];
			if (attacker2[47] < v) {
				v = attacker2[47];
			}
			return v * 5;
		} else if (mode == 2) {
			return getMaxMorale(defender2) - defender2[43];
		} else if (mode == 0) {
			int v = getMaxAgility(defender2) + getMaxSpeed(defender2) + getMaxLuck(defender2) - defender2[46] - defender2[45] - defender2[44];
			if (attacker2[46] + attacker2[45] + attacker2[44] < v) {
				v = attacker2[46] + attacker2[45] + attacker2[44];
			}
			return v * 5;
		}
		return -1;
	}

	private static int getLoopStep() {
		return 1;
	}

	private boolean canRetreat(short[] attacker2) {
		if ((attacker2[43] >= 30 * attacker2[39] && attacker2[45] + attacker2[45] + attacker2[46] >= 5 * attacker2[39]) || false == hasEnemies) {
			return false;
		}
		return true;
	}

	private Vector findPath(short[] ss, int curX, int curY, int targetX, int targetY, int maxMove, boolean stop, boolean ignored,
			boolean stop2) {
		System.currentTimeMillis();
		if (curX == targetX && curY == targetY) {
			return null;
		}
		if (!stop && !ignored && findSprite(ss, curX, curY, 0) != -1) {
			return null;
		}
		Vector open = new Vector();
		Vector closed = new Vector();
		// node: x, y, parent index in closed, F, G, unused
		int[] startNode = new int[6];
		startNode[0] = curX;
		startNode[1] = curY;
		startNode[3] = manhattanDistance(curX, curY, targetX, targetY);
		startNode[4] = 0;
		startNode[5] = 0;
		startNode[2] = 0;
		open.addElement(startNode);
		int breakTimes = -1;
		while (true) {
			breakTimes++;
			if (open.size() == 0) {
				// 无法找到通路
				debugMessage = new StringBuffer().append("****:").append(breakTimes).toString();
				return null;
			}
			int[] currentNode = (int[]) open.lastElement();
			// 将该节点放入到close列表
			closed.addElement(currentNode);
			// 将该节点从open列表中去除
			open.removeElementAt(open.size() - 1);
			// 寻找当前节点的所有邻接节点
			for (int i = 0; i < 4; i++) {
				// 获得邻接节点：
				int x = currentNode[0] + dirDx[i];
				int y = currentNode[1] + dirDy[i];
				if (stop2 || !isPassable(x, y)) {
					if (!stop && !ignored && (x != targetX || y != targetY)) {
						if (findSprite(ss, x, y, 0) != -1) {
							continue;
						}
					} else if (!stop && ignored && (x != targetX || y != targetY)) {
						if (findSprite(ss, x, y, 1) != -1) {
							continue;
						}
					} else if (stop && !ignored && (x != targetX || y != targetY)) {
						if (findSprite(ss, x, y, 2) != -1) {
							continue;
						}
					}
					// 在两个列表中寻找，如果都找不到，则加入到open列表
					int[] adjacentNodeInClosedXY = null;
					for (int j = 0; j < closed.size(); j++) {
						int[] closedNode = (int[]) closed.elementAt(j);
						if (closedNode[0] == x && closedNode[1] == y) {
							adjacentNodeInClosedXY = closedNode;
							break;
						}
					}
					if (adjacentNodeInClosedXY == null) {
						// 在closed列表中没有找到，那么在open列表中寻找
						int[] adjacentNodeInOpen = null;
						for (int k = 0; k < open.size(); k++) {
							int[] on = (int[]) open.elementAt(k);
							if (on[0] == x && on[1] == y) {
								adjacentNodeInOpen = on;
								break;
							}
						}
						if (adjacentNodeInOpen != null) {
							// 如果在open列表中找到了，那么判断如果G1小于G2则刷新
							int G1 = adjacencyScore(currentNode[0], currentNode[1], x, y) + currentNode[4];
							if (G1 < adjacentNodeInOpen[4]) {
								int forF = adjacentNodeInOpen[3] - adjacentNodeInOpen[4];
								adjacentNodeInOpen[4] = G1;
								adjacentNodeInOpen[2] = closed.size() - 1;
								if (adjacentNodeInOpen[2] == -1) {
									System.gc();
								}
								adjacentNodeInOpen[3] = G1 + forF;
							}
						} else {
							// 如果在open列表中找不到，那么放入到open列表,然后按照F指数大小，放到open列表合适的地方
							int[] pNode = new int[6];
							pNode[0] = x;
							pNode[1] = y;
							pNode[2] = closed.size() - 1;
							pNode[4] = adjacencyScore(currentNode[0], currentNode[1], x, y) + currentNode[4];
							pNode[3] = pNode[4] + manhattanDistance(x, y, targetX, targetY);
							pNode[5] = 0;
							boolean flagno = false;
							int pos;
							for (pos = open.size() - 1; pos >= 0; pos--) {
								int[] oNodeTemp = (int[]) open.elementAt(pos);
								if (oNodeTemp[3] > pNode[3]) {
									flagno = true;
									break;
								}
							}
							if (flagno) {
								open.insertElementAt(pNode, pos + 1);
							}
							if (!flagno) {
								open.insertElementAt(pNode, 0);
							}
							if (open.size() > maxMove) {
								// 无法找到通路
								return null;
							}
							// 如果该节点恰好是目标节点，结束程序
							if (x == targetX && y == targetY) {
								Vector cPath = new Vector();
								int[] p2 = new int[2];
								p2[0] = pNode[0];
								p2[1] = pNode[1];
								cPath.addElement(p2);
								for (int ii = pNode[2]; p2[0] != curX || p2[1] != curY;) {
									int[] closeNode = (int[]) closed.elementAt(ii);
									p2 = new int[2];
									p2[0] = closeNode[0];
									p2[1] = closeNode[1];
									cPath.addElement(p2);
									ii = closeNode[2];
									if (ii == -1) {
										break;
									}
								}
								System.currentTimeMillis();
								debugMessage = new StringBuffer().append("*****:").append(breakTimes).toString();
								return cPath;
							}
						}
					}
				}
			}
		}
	}

	short[] effectA;

	public final void initGame() {
		renderer = new PhoneAnimation(this);
		renderer.loadAnimation("/res/game.jAni");
		if (!ready) {
			renderer.loadImages((byte[]) null);
		}
		energy = 100;
		resetState(true);
		paused = true;
		setTexts(levelNames);
		recordName = ResourceReader.readText();
		selectRoute(ResourceReader.readResource(recordName, 0, true));
		setSpeed(100);
		mapManager.setup(this, 15, 15, 176, 204, 18, 18, 0, -1, true);
		initOnce();
		effectA = renderer.newDrawDesc(0, 0, 38, 0, 2, 0, -1, 0);
		attackTemplate = renderer.newDrawDesc(0, 0, 38, 1, 2, 0, -1, 0);
		auraUnit = renderer.newDrawDesc(0, 0, 38, 2, -2, 0, -1, 0);
		effectB = renderer.newDrawDesc(0, 0, 38, 3, -2, 0, -1, 0);
		hudLayer = renderer.newDrawDesc(0, 0, 28, 0, 2, 0, -1, 0);
		loadAssets();
		if (debugEnabled && ready) {
			System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
		}
	}
}
