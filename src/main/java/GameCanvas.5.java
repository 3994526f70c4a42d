import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements PlayerListener {
    private int frameTick;
    private int screenWidth;
    private int screenHeight;
    private int fontHeight;
    private int viewY;
    private int viewX;
    private int gameAction;
    private int currentMember;
    private int animCounter;
    private boolean escapeBlocked;
    private boolean canAct;
    private boolean busy;
    private boolean soundEnabled;
    private boolean eventPending;
    private int[] equipIds;
    private byte[][] textData;
    private int tileCols;
    private int tileRows;
    private int loadStep;
    private int storyScene;
    private int dialogIndex;
    private int targetIndex;
    private int targetMax;
    private byte[][] effectData;
    private boolean[][] mapFlags;
    private int moveStep;
    private int lastStateCode;
    private int equipKinds;
    private int equipMember;
    public boolean quitRequested;
    private int noticeTimer;
    private int menuIndex;
    private int itemLastIndex;
    private int savedMenuIndex;
    private Image cursorImage;
    private Image backgroundImage;
    private int absKeyCode;
    private int[][] skillCommand;
    private byte[][] mapTiles;
    private int[][] commands;
    private int[][] skillCursor;
    private int[] itemIndex;
    private int[][] itemChoice;
    public Player player;
    private boolean inputLocked;
    private int itemKinds;
    private boolean[][] openedChests;
    private byte[][] chests;
    private int[][] heroStats;
    private int[] equipCounts;
    private int[] itemCounts;
    public boolean running;
    private int gameMode;
    private int sceneMode;
    private int actionDelay;
    private int sceneState;
    private int returnState;
    private byte[][] npcTable;
    public int mapIndex;
    private boolean[] questFlags = new boolean[4];

    protected final void keyPressed(int key) {
        try {
            // While input is locked every key is ignored, before the game action is even read.
            if (inputLocked) {
                return;
            }
            gameAction = getGameAction(key);
            // soft keys arrive as negative codes; 6 is back, 7 is confirm
            absKeyCode = Math.abs(key);
            // In mode 3 story scenes (sceneMode 1), only scene 21 reacts, by closing its message.
            if (gameMode == 3) {
                if (sceneMode == 1) {
                    switch (storyScene) {
                        case 21:
                            closeMessage();
                            return;
                        default:
                            return;
                    }
                }
                if (busy) {
                    switch (lastStateCode) {
                        case 15:
                        case 16:
                            stepMenuClamped();
                            updateMenuState();
                            return;
                        case 19:
                            if (!eventPending) {
                                if (gameAction == FIRE || absKeyCode == 7) {
                                    // busy stays false while this press rewrites the state and is
                                    // raised again before returning. Keys in this mode are only
                                    // handled while it is set.
                                    busy = false;
                                    // tile in front of the hero
                                    int col = (heroStats[0][16] + viewX - 176) / 16;
                                    int row = (heroStats[0][17] + viewY - 208) / 16;
                                    // Each facing code moves one tile. 0 adds a row, 1 takes a
                                    // column away, 2 takes a row away and 3 adds a column. Any
                                    // other value checks the hero's own tile.
                                    switch (heroStats[0][19]) {
                                        case 0:
                                            row++;
                                            break;
                                        case 1:
                                            col--;
                                            break;
                                        case 2:
                                            row--;
                                            break;
                                        case 3:
                                            col++;
                                            break;
                                        default:
                                            break;
                                    }
                                    boolean handled = false;
                                    // The NPC table holds at most 8 rows and ends early at a row
                                    // whose id is -1.
                                    for (int npc = 0; npc < 8; npc++) {
                                        if (npcTable[npc][0] == -1) {
                                            break;
                                        }
                                        if (col == npcTable[npc][1] && row == npcTable[npc][2]) {
                                            // A text index of -1 makes the NPC jump straight to
                                            // the state in column 4. Otherwise its text is shown
                                            // in state 61, and dialogIndex remembers which NPC
                                            // spoke.
                                            if (npcTable[npc][3] == -1) {
                                                lastStateCode = sceneState = npcTable[npc][4];
                                            } else {
                                                setMessage(getText(npcTable[npc][3]));
                                                dialogIndex = npc;
                                                sceneState = 61;
                                                lastStateCode = 61;
                                            }
                                            handled = true;
                                            break;
                                        }
                                    }
                                    // When row 0 has type 0 the chest list is empty, and the scan
                                    // is skipped.
                                    if (!handled && chests[0][0] != 0) {
                                        // The chest list ends at the first row of type 0. Type 4
                                        // marks an opened chest, which is skipped.
                                        for (int slot = 0; slot < chests.length; slot++) {
                                            if (chests[slot][0] == 0) {
                                                break;
                                            }
                                            if (chests[slot][0] != 4 && chests[slot][1] == col && chests[slot][2] == row) {
                                                int item = chests[slot][3];
                                                switch (chests[slot][0]) {
                                                    case 1:
                                                        {
                                                            // random item out of the chest's group
                                                            int[][] groups = {{0, 3, 9}, {1, 10, 11}, {2, 5, 4},
                                                                    {6, 8}};
                                                            // groups is indexed by the chest's item field, so
                                                            // type 1 chests must carry a value from 0 to 3
                                                            // there.
                                                            int pick = seededRandom(2, System.currentTimeMillis());
                                                            // The last group holds only two items, so its pick
                                                            // is folded into 0 or 1. The other three groups hold
                                                            // three items each.
                                                            if (item == 3) {
                                                                pick %= 2;
                                                            }
                                                            item = groups[item][pick];
                                                        }
                                                        // falls through: the picked item is given like a plain item
                                                    case 3:
                                                        // The name table is indexed by the same id as
                                                        // itemCounts, so both must cover the same ids.
                                                        setMessage(new StringBuffer()
                                                                .append("\u5f97\u5230\u7269\u54c1\uff1a")
                                                                .append(new String[]{"\u8349\u836f",
                                                                "\u91d1\u521b\u836f", "\u7075\u829d",
                                                                "\u9b54\u529b\u836f\u6c34",
                                                                "\u8d85\u7ea7\u9b54\u6c34",
                                                                "\u51dd\u795e\u4e39", "\u5947\u8ff9\u4e39",
                                                                "\u5305\u5b50", "\u590d\u6d3b\u4e39",
                                                                "\u5f15\u8def\u8702", "\u5723\u6c34",
                                                                "\u9b54\u77f3", "\u83e9\u63d0\u73e0"}[item])
                                                                .toString());
                                                        // itemKinds counts the item ids held and sets the
                                                        // item list length. It grows only when a count steps
                                                        // from 0 to 1.
                                                        if (itemCounts[item] == 0) {
                                                            itemKinds++;
                                                        }
                                                        itemCounts[item]++;
                                                        // Taking item 12 sets the first quest flag.
                                                        if (item == 12) {
                                                            questFlags[0] = true;
                                                        }
                                                        break;
                                                    case 2:
                                                        setMessage(new StringBuffer()
                                                                .append("\u5f97\u5230\u88c5\u5907\uff1a")
                                                                .append(new String[]{"\u6728\u5251",
                                                                "\u94dc\u5251", "\u94c1\u5251",
                                                                "\u7384\u51b0\u5251", "\u795e\u9f99\u5251",
                                                                "\u706b\u7130\u5251", "\u4e94\u8272\u5251",
                                                                "\u4e0a\u53e4\u795e\u5668", "\u6cd5\u6756",
                                                                "\u9b54\u6756", "\u6c34\u6676\u9b54\u6756",
                                                                "\u9aa8\u7389\u6743\u6756",
                                                                "\u55dc\u9b42\u6cd5\u6756", "\u5723\u6756",
                                                                "\u957f\u888d", "\u76ae\u94e0",
                                                                "\u9501\u94fe\u7532", "\u9b54\u6cd5\u888d",
                                                                "\u9cde\u7532", "\u94dc\u94e0",
                                                                "\u94c1\u94e0", "\u91d1\u4e1d\u5b9d\u7532",
                                                                "\u5723\u888d", "\u76ae\u5e3d",
                                                                "\u7fbd\u6bdb\u5e3d",
                                                                "\u94fe\u6761\u5934\u5dfe", "\u94dc\u76d4",
                                                                "\u94c1\u76d4", "\u91d1\u4e1d\u5b9d\u76d4",
                                                                "\u65e5\u6708\u5934\u9970", "\u5e03\u978b",
                                                                "\u76ae\u978b", "\u6218\u9774",
                                                                "\u94dc\u9774", "\u94c1\u9774",
                                                                "\u91d1\u4e1d\u5b9d\u9774", "\u5723\u9774"}[item])
                                                                .toString());
                                                        // equipKinds follows the same rule for equipment and
                                                        // sets the equipment list length.
                                                        if (equipCounts[item] == 0) {
                                                            equipKinds++;
                                                        }
                                                        equipCounts[item]++;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Setting the row to type 4 keeps this chest from
                                                // being given again on this map. openedChests
                                                // records the opening per map and slot.
                                                chests[slot][0] = 4;
                                                openedChests[mapIndex][slot] = true;
                                                sceneState = 57;
                                                lastStateCode = 57;
                                                handled = true;
                                                break;
                                            }
                                        }
                                    }
                                    // With no NPC or chest in front, confirm opens the field menu
                                    // (state 20) with rows 0 to 4.
                                    if (!handled) {
                                        sceneState = 20;
                                        lastStateCode = 20;
                                        menuIndex = 0;
                                        itemLastIndex = 4;
                                        // hidden passage on map 8
                                        if (mapIndex == 8 && heroStats[0][19] != 3 && gameAction == FIRE) {
                                            // This is the same one-tile step as above, now in
                                            // pixels.
                                            int dx = 0;
                                            int dy = 0;
                                            switch (heroStats[0][19]) {
                                                case 0:
                                                    dy = 16;
                                                    break;
                                                case 1:
                                                    dx = -16;
                                                    break;
                                                case 2:
                                                    dy = -16;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            int x = heroStats[0][16] + viewX - 176 + dx;
                                            int y = heroStats[0][17] + viewY - 208 + dy;
                                            // Each sum of absolute differences is zero only on an
                                            // exact match, so the tile in front must sit at one of
                                            // the two pixel positions. Only then are the two tiles
                                            // in column 17 replaced.
                                            if (Math.abs(x - 256) + Math.abs(y - 336) == 0
                                                    || Math.abs(x - 240) + Math.abs(y - 288) == 0) {
                                                mapTiles[19][17] = 14;
                                                mapTiles[18][17] = 15;
                                            }
                                        }
                                    }
                                    busy = true;
                                    return;
                                }
                                if (absKeyCode == 6) {
                                    sceneState = 20;
                                    lastStateCode = 20;
                                    menuIndex = 0;
                                    itemLastIndex = 4;
                                }
                            }
                            return;
                        case 20:
                            stepMenuWrapped();
                            break;
                        case 21:
                            stepMenuClamped();
                            moveTargetCursor();
                            break;
                        case 22:
                            stepMenuWrapped();
                            moveTargetCursor();
                            // Switching member resets the cursor, so a row from one member's skill
                            // list is not carried into another's. Field 4 of the member gives that
                            // list's length.
                            if (currentMember != targetIndex) {
                                menuIndex = 0;
                            }
                            currentMember = targetIndex;
                            skillCursor[currentMember][0] = menuIndex;
                            itemLastIndex = heroStats[currentMember][4] - 1;
                            break;
                        case 23:
                            stepMenuClamped();
                            savedMenuIndex = menuIndex;
                            break;
                        case 24:
                            if (canAct) {
                                stepMenuClamped();
                                itemChoice[currentMember][0] = itemIndex[menuIndex];
                                savedMenuIndex = menuIndex;
                            }
                            break;
                        case 25:
                            stepMenuWrapped();
                            updateMenuState();
                            return;
                        case 26:
                            stepMenuWrapped();
                            break;
                        case 27:
                            stepMenuClamped();
                            break;
                        case 35:
                        case 44:
                        case 53:
                            moveTargetCursor();
                            advanceScene();
                            return;
                        case 38:
                        case 41:
                        case 47:
                        case 50:
                            stepMenuClamped();
                            savedMenuIndex = menuIndex;
                            advanceScene();
                            return;
                        case 39:
                        case 48:
                            switch (gameAction) {
                                case LEFT:
                                    targetIndex--;
                                    if (targetIndex < 0) {
                                        targetIndex = 0;
                                    }
                                    break;
                                case RIGHT:
                                    targetIndex++;
                                    if (targetIndex > targetMax) {
                                        targetIndex = targetMax;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            advanceScene();
                            return;
                        case 42:
                        case 51:
                            moveTargetCursor();
                            advanceScene();
                            return;
                        case 57:
                        case 61:
                        case 69:
                            closeMessage();
                            return;
                        case 59:
                        case 62:
                        case 63:
                            updateMenuState();
                            return;
                        default:
                            break;
                    }
                    // After the per-state cursor step, any key other than confirm matters only if
                    // it is back.
                    if (gameAction != FIRE && absKeyCode != 7) {
                        if (absKeyCode == 6) {
                            switch (lastStateCode) {
                                case 20:
                                    lastStateCode = 19;
                                    sceneState = 19;
                                    return;
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                    sceneState = 20;
                                    lastStateCode = 20;
                                    canAct = true;
                                    currentMember = 0;
                                    menuIndex = 0;
                                    itemLastIndex = 4;
                                    return;
                                case 26:
                                case 34:
                                    // Back from the submenu restores the caller's list bound and
                                    // its remembered cursor.
                                    lastStateCode = sceneState = returnState;
                                    switch (sceneState) {
                                        case 22:
                                            itemLastIndex = heroStats[currentMember][4] - 1;
                                            targetMax = partySize() - 1;
                                            menuIndex = skillCursor[currentMember][0];
                                            return;
                                        case 23:
                                            itemLastIndex = equipKinds - 1;
                                            menuIndex = savedMenuIndex;
                                            return;
                                        case 24:
                                            itemLastIndex = itemKinds - 1;
                                            menuIndex = savedMenuIndex;
                                            break;
                                        default:
                                            break;
                                    }
                                    return;
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                    sceneState = 26;
                                    lastStateCode = 26;
                                    menuIndex = 0;
                                    itemLastIndex = 1;
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    }
                    // All confirm handling in this menu depends on canAct.
                    if (canAct) {
                        switch (lastStateCode) {
                            case 20:
                                // Menu rows 0 to 4 open states 21 to 25, so row 2 opens state 23.
                                lastStateCode = sceneState = 21 + menuIndex;
                                switch (sceneState) {
                                    case 21:
                                        itemLastIndex = 0;
                                        targetIndex = 0;
                                        targetMax = partySize() - 1;
                                        break;
                                    case 22:
                                        currentMember = 0;
                                        targetIndex = 0;
                                        itemLastIndex = heroStats[0][4] - 1;
                                        targetMax = partySize() - 1;
                                        trimActiveRange();
                                        break;
                                    case 23:
                                        itemLastIndex = equipKinds - 1;
                                        buildEquipIndex();
                                        break;
                                    case 24:
                                        currentMember = 0;
                                        itemLastIndex = itemKinds - 1;
                                        buildItemIndex();
                                        clearPairBuffer();
                                        break;
                                    case 25:
                                        itemLastIndex = 5;
                                        break;
                                    default:
                                        break;
                                }
                                savedMenuIndex = 0;
                                menuIndex = 0;
                                return;
                            case 22:
                            case 23:
                            case 24:
                                // Remembers which list opened the submenu, so back and the later
                                // states can return to it.
                                returnState = sceneState;
                                sceneState = 26;
                                lastStateCode = 26;
                                menuIndex = 0;
                                itemLastIndex = 1;
                                return;
                            case 26:
                                if (menuIndex == 0) {
                                    sceneState = 27;
                                    lastStateCode = 27;
                                    menuIndex = 0;
                                    itemLastIndex = partySize() - 1;
                                    return;
                                }
                                // Other rows send the caller on to states 28 to 30: 22 goes to 28,
                                // 23 to 29 and 24 to 30.
                                lastStateCode = sceneState = 28 + (returnState - 22);
                                return;
                            case 27:
                                switch (returnState) {
                                    case 22:
                                        skillCursor[currentMember][1] = menuIndex;
                                        break;
                                    case 23:
                                        equipMember = menuIndex;
                                        break;
                                    case 24:
                                        itemChoice[currentMember][1] = menuIndex;
                                        break;
                                    default:
                                        break;
                                }
                                // The chosen member is stored per caller, then states 31 to 33
                                // follow with the same offset: 22 goes to 31, 23 to 32 and 24 to
                                // 33.
                                sceneState = 31 + (returnState - 22);
                                return;
                            default:
                                return;
                        }
                    }
                }
                return;
            }
            if (gameMode == 4) {
                switch (lastStateCode) {
                    case 1:
                        // The battle command menu is a cross: up is row 0, left row 1, right row 2
                        // and down row 3. Confirm turns these rows into states 2 to 5.
                        if (gameAction == UP) {
                            menuIndex = 0;
                            break;
                        }
                        if (gameAction == DOWN) {
                            menuIndex = 3;
                            break;
                        }
                        if (gameAction == LEFT) {
                            menuIndex = 1;
                            break;
                        }
                        if (gameAction == RIGHT) {
                            menuIndex = 2;
                        }
                        break;
                    case 2:
                    case 9:
                        // Field 2 of the pending skill decides which side the target cursor
                        // cycles. Plain attacks set it to 0 on entry, so they always cycle
                        // enemies.
                        if (skillCommand[currentMember][2] == 0) {
                            switch (gameAction) {
                                case LEFT:
                                    targetIndex = nextEnemyTarget(targetIndex, -1);
                                    break;
                                case RIGHT:
                                    targetIndex = nextEnemyTarget(targetIndex, 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (gameAction) {
                            case LEFT:
                                targetIndex = nextAllyTarget(targetIndex, -1);
                                break;
                            case RIGHT:
                                targetIndex = nextAllyTarget(targetIndex, 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        stepMenuWrapped();
                        skillCursor[currentMember][0] = menuIndex;
                        break;
                    case 4:
                        if (canAct) {
                            stepMenuClamped();
                            itemChoice[currentMember][0] = itemIndex[menuIndex];
                            savedMenuIndex = menuIndex;
                        }
                        break;
                    case 10:
                        moveTargetCursor();
                        break;
                    case 13:
                    case 15:
                        stepMenuWrapped();
                        break;
                    default:
                        break;
                }
                busy = false;
                // Back cases that must not reset the command menu leave the block with break
                // keyDone. States 2, 3 and 4 fall through to the reset after the switch.
                keyDone: {
                    if (gameAction != FIRE && absKeyCode != 7) {
                        if (absKeyCode == 6) {
                            switch (sceneState) {
                                case 2:
                                case 3:
                                    resetBattleMenu();
                                    break;
                                case 4:
                                    break;
                                case 9:
                                    // Back from target choice returns to the skill confirm rows,
                                    // with the target reset to the acting member.
                                    targetIndex = currentMember;
                                    sceneState = 13;
                                    lastStateCode = 13;
                                    break keyDone;
                                case 10:
                                    sceneState = 15;
                                    lastStateCode = 15;
                                    break keyDone;
                                case 11:
                                    menuIndex = savedMenuIndex;
                                    itemLastIndex = itemKinds - 1;
                                    sceneState = 4;
                                    lastStateCode = 4;
                                    break keyDone;
                                case 12:
                                    itemLastIndex = heroStats[currentMember][4] - 1;
                                    targetIndex = currentMember;
                                    menuIndex = skillCursor[currentMember][0];
                                    sceneState = 3;
                                    lastStateCode = 3;
                                    break keyDone;
                                case 13:
                                    menuIndex = skillCursor[currentMember][0];
                                    itemLastIndex = heroStats[currentMember][4] - 1;
                                    targetIndex = currentMember;
                                    lastStateCode = sceneState = returnState;
                                    break keyDone;
                                case 14:
                                    sceneState = 13;
                                    lastStateCode = 13;
                                    break keyDone;
                                case 15:
                                    menuIndex = itemChoice[currentMember][0];
                                    itemLastIndex = itemKinds - 1;
                                    lastStateCode = sceneState = returnState;
                                    break keyDone;
                                case 16:
                                    sceneState = 15;
                                    lastStateCode = 15;
                                    break keyDone;
                                case 22:
                                    sceneState = 28;
                                    lastStateCode = 28;
                                    break keyDone;
                                case 23:
                                    currentMember = 3;
                                    reopenCommandMenu();
                                    break keyDone;
                                case 26:
                                    sceneState = 29;
                                    lastStateCode = 29;
                                    break keyDone;
                                case 27:
                                    sceneState = 28;
                                    lastStateCode = 28;
                                    break keyDone;
                                default:
                                    break keyDone;
                            }
                            // back to the command menu
                            clearPairBuffer();
                            canAct = true;
                            sceneState = 1;
                            lastStateCode = 1;
                            menuIndex = 0;
                        }
                    } else if (canAct) {
                        switch (lastStateCode) {
                            case 0:
                                // State 0 starts a new round of command input with the first
                                // member able to act.
                                menuIndex = 0;
                                currentMember = firstActingMember();
                                resetBattleMenu();
                                clearPairBuffer();
                                sceneState = 1;
                                lastStateCode = 1;
                                break;
                            case 1:
                                targetIndex = 0;
                                lastStateCode = sceneState = 2 + menuIndex;
                                switch (sceneState) {
                                    case 2:
                                        skillCommand[currentMember][2] = 0;
                                        resetEnemyTarget();
                                        break;
                                    case 3:
                                        itemLastIndex = heroStats[currentMember][4] - 1;
                                        targetIndex = currentMember;
                                        menuIndex = 0;
                                        break;
                                    case 4:
                                        menuIndex = 0;
                                        savedMenuIndex = 0;
                                        itemLastIndex = itemKinds - 1;
                                        buildItemIndex();
                                        break;
                                    case 5:
                                        // When escape is blocked the choice is undone and the
                                        // command menu stays open.
                                        if (escapeBlocked) {
                                            sceneState = 1;
                                            lastStateCode = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                // plain attack
                                commands[currentMember][0] = 6;
                                commands[currentMember][1] = targetIndex;
                                commands[currentMember][2] = 0;
                                // nextCommandMember returns -1 once no member is left to choose.
                                // Only then does the first acting member's command start, with its
                                // code becoming the scene state.
                                currentMember = nextCommandMember(currentMember);
                                if (currentMember != -1) {
                                    sceneState = 1;
                                    lastStateCode = 1;
                                    break;
                                }
                                currentMember = firstActingMember();
                                lastStateCode = sceneState = commands[currentMember][0];
                                startAction(commands[currentMember][2]);
                                break;
                            case 3:
                                {
                                    // Skill ids are laid out five per member, starting at 3.
                                    // Member 1 on row 2 gives 3 + 5 + 2 = 10, and this id is later
                                    // passed to startAction through commands[][2].
                                    skillCommand[currentMember][0] = 3 + currentMember * 5 + menuIndex;
                                    // The high nibble of the target info picks the side. 0 makes
                                    // the target cursor cycle enemies (states 9 and 13), and any
                                    // other value makes it cycle allies.
                                    skillCommand[currentMember][2] = skillTargetInfo(currentMember, menuIndex) >> 4;
                                    // The second nibble is read from bits 4-7 when the side is
                                    // nonzero and from bits 0-3 when it is zero, so the shift is 4
                                    // or 0. For 0x13 the side is 1 and the nibble is (0x13 >> 4) &
                                    // 0xf = 1. For 0x03 the side is 0 and the nibble is 3.
                                    int shift = skillCommand[currentMember][2] > 0 ? 1 : 0;
                                    skillCommand[currentMember][1] =
                                            (skillTargetInfo(currentMember, menuIndex) >> (shift << 2)) & 0xf;
                                    // Field 1 holds that nibble minus one, so 1 becomes 0 and 3
                                    // becomes 2.
                                    skillCommand[currentMember][1]--;
                                    skillCommand[currentMember][3] = skillPower(currentMember, menuIndex);
                                    // Only enemy-side skills scale with the member's field 9, in
                                    // tenths. Power 20 with field 9 at 5 gives 20 * 15 / 10 = 30,
                                    // and the integer division drops any remainder.
                                    if (skillCommand[currentMember][2] == 0) {
                                        skillCommand[currentMember][3] =
                                                skillCommand[currentMember][3] * (10 + heroStats[currentMember][9]) / 10;
                                    }
                                    skillCommand[currentMember][4] = skillCost(currentMember, menuIndex);
                                    // A cost above the member's field 1 leads to state 12. Back
                                    // from state 12 returns to the skill list with the remembered
                                    // cursor.
                                    if (skillCommand[currentMember][4] > heroStats[currentMember][1]) {
                                        sceneState = 12;
                                        lastStateCode = 12;
                                        break;
                                    }
                                    sceneState = 13;
                                    lastStateCode = 13;
                                    menuIndex = 0;
                                    itemLastIndex = 1;
                                    returnState = 3;
                                    break;
                                }
                            case 4:
                                // Ids above 8 are refused from the battle list. State 11 then
                                // waits for back, which restores the item list and its cursor.
                                if (itemChoice[currentMember][0] > 8) {
                                    sceneState = 11;
                                    lastStateCode = 11;
                                    break;
                                }
                                menuIndex = 0;
                                itemLastIndex = 1;
                                sceneState = 15;
                                lastStateCode = 15;
                                returnState = 4;
                                break;
                            case 9:
                                // skill
                                commands[currentMember][0] = 7;
                                commands[currentMember][1] = targetIndex;
                                commands[currentMember][2] = skillCommand[currentMember][0];
                                currentMember = nextCommandMember(currentMember);
                                if (currentMember != -1) {
                                    sceneState = 1;
                                    lastStateCode = 1;
                                    menuIndex = 0;
                                    targetIndex = 0;
                                    skillCursor[currentMember][0] = 0;
                                    break;
                                }
                                currentMember = firstActingMember();
                                lastStateCode = sceneState = commands[currentMember][0];
                                startAction(commands[currentMember][2]);
                                menuIndex = 0;
                                targetIndex = 0;
                                skillCursor[currentMember][0] = 0;
                                break;
                            case 10:
                                {
                                    // item: each member has a 4-bit slot in the item's target mask
                                    int mask = itemTargetMask(itemChoice[currentMember][0]);
                                    // Target 0 reads bits 24-27 of the mask, target 1 reads bits
                                    // 20-23, target 2 reads bits 16-19, each member four bits
                                    // lower. A zero nibble means the item cannot go on that
                                    // member, and state 11 is shown instead.
                                    if (((mask >> (24 - (targetIndex << 2))) & 0xf) == 0) {
                                        sceneState = 11;
                                        lastStateCode = 11;
                                        break;
                                    }
                                    // Item 8 only accepts a member whose field 0 is 0 or below.
                                    // Items 0 to 7 only accept a member whose field 0 is at least
                                    // 1.
                                    if (itemChoice[currentMember][0] == 8 && heroStats[targetIndex][0] > 0) {
                                        sceneState = 11;
                                        lastStateCode = 11;
                                        break;
                                    }
                                    if (itemChoice[currentMember][0] < 8 && heroStats[targetIndex][0] < 1) {
                                        sceneState = 11;
                                        lastStateCode = 11;
                                        break;
                                    }
                                    commands[currentMember][0] = 8;
                                    commands[currentMember][1] = targetIndex;
                                    commands[currentMember][2] = 122;
                                    // The item is taken when the command is queued, not when it
                                    // runs. itemKinds counts the ids with a count above zero, so
                                    // it drops exactly when a count reaches zero, the reverse of
                                    // the chest pickup.
                                    itemCounts[itemChoice[currentMember][0]]--;
                                    if (itemCounts[itemChoice[currentMember][0]] == 0) {
                                        itemKinds--;
                                    }
                                    currentMember = nextCommandMember(currentMember);
                                    if (currentMember != -1) {
                                        sceneState = 1;
                                        lastStateCode = 1;
                                        menuIndex = 0;
                                        targetIndex = 0;
                                        break;
                                    }
                                    currentMember = firstActingMember();
                                    lastStateCode = sceneState = commands[currentMember][0];
                                    startAction(commands[currentMember][2]);
                                    menuIndex = 0;
                                    targetIndex = 0;
                                    break;
                                }
                            case 13:
                                // Row 0 confirms the skill and opens target choice on its side.
                                // Row 1 goes to state 14, whose back key returns here.
                                if (menuIndex == 0) {
                                    if (skillCommand[currentMember][2] == 0) {
                                        resetEnemyTarget();
                                    } else {
                                        resetAllyTarget();
                                    }
                                    sceneState = 9;
                                    lastStateCode = 9;
                                    break;
                                }
                                if (menuIndex == 1) {
                                    sceneState = 14;
                                    lastStateCode = 14;
                                }
                                break;
                            case 15:
                                // Row 0 opens target choice among the party members. Row 1 goes to
                                // state 16, whose back key returns here.
                                if (menuIndex == 0) {
                                    targetIndex = 0;
                                    targetMax = partySize() - 1;
                                    sceneState = 10;
                                    lastStateCode = 10;
                                    break;
                                }
                                if (menuIndex == 1) {
                                    sceneState = 16;
                                    lastStateCode = 16;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                busy = true;
                return;
            }
            if (gameMode == 2) {
                // The cursor moves before any other check, within the bound left by the previous
                // key.
                stepMenuClamped();
                if (gameAction != FIRE && absKeyCode != 7) {
                    if (absKeyCode == 6) {
                        // Back from a sub page puts the cursor on the row that opened it: page 15
                        // returns to row 2, page 16 to row 3 and page 17 to row 4.
                        if (sceneState == 15) {
                            menuIndex = 2;
                        } else if (sceneState == 16) {
                            menuIndex = 3;
                        } else if (sceneState == 17) {
                            menuIndex = 4;
                        }
                        sceneState = 11;
                        itemLastIndex = 5;
                    }
                } else if (sceneState == 11) {
                    switch (menuIndex) {
                        case 0:
                            sceneState = 18;
                            break;
                        case 1:
                            sceneState = 14;
                            break;
                        case 2:
                            sceneState = 15;
                            itemLastIndex = 1;
                            // The cursor starts on the current setting, row 0 for sound on and row
                            // 1 for off.
                            menuIndex = soundEnabled ? 0 : 1;
                            break;
                        case 3:
                            sceneState = 16;
                            menuIndex = 0;
                            itemLastIndex = 1;
                            break;
                        case 4:
                            sceneState = 17;
                            menuIndex = 0;
                            itemLastIndex = 0;
                            break;
                        case 5:
                            // Music is stopped before returning to the title or quitting.
                            if (soundEnabled) {
                                stopMusic();
                            }
                            returnToTitle();
                            break;
                        case 6:
                            if (soundEnabled) {
                                stopMusic();
                            }
                            quitRequested = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (sceneState == 15) {
                        // sound on / off
                        busy = false;
                        switch (menuIndex) {
                            case 0:
                                // Settings are saved only when the value actually changes, and the
                                // music starts or stops along with it.
                                if (!soundEnabled) {
                                    soundEnabled = true;
                                    playMusic("/res/bg.mid", -1);
                                    saveSettings();
                                }
                                break;
                            case 1:
                                if (soundEnabled) {
                                    stopMusic();
                                    soundEnabled = false;
                                    saveSettings();
                                }
                                break;
                            default:
                                break;
                        }
                        busy = true;
                        menuIndex = 2;
                    } else if (sceneState == 16) {
                        menuIndex = 3;
                    } else if (sceneState == 17) {
                        menuIndex = 4;
                    }
                    sceneState = 11;
                    itemLastIndex = 5;
                }
                itemLastIndex = 6;
                return;
            }
            if (gameMode != 5) {
                return;
            }
            // In mode 5, back jumps to state 12, and any other key sets actionDelay to 3.
            if (absKeyCode == 6) {
                sceneState = 12;
                return;
            }
            actionDelay = 3;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
