import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: the main run loop and the scene state machine that drives walking, pushing
// blocks, pressure plates, battles, items, equipment, shops and dialogue.
public final class GameCanvas extends Canvas implements PlayerListener {
  private int viewWidth;
  private int viewHeight;
  private int messageOffset;
  private int messageLength;
  private int cameraY;
  private int cameraX;
  private int keyCode;
  private int currentActor;
  private int[][] menuTable;
  private int animFrame;
  private boolean inBattle;
  private boolean stonesEnabled;
  private boolean stoneMoving;
  private boolean fleeing;
  private boolean soundEnabled;
  private boolean platformMoving;
  private boolean platformContact;
  private boolean crateMoving;
  private boolean cratesEnabled;
  private boolean musicEnabled;
  private boolean inputLocked;
  private int walkableLimit;
  private int[][] stones;
  private int stoneDirection;
  private int stoneIndex;
  private byte[][] plates;
  private int stepCounter;
  private int confirmState;
  private int npcIndex;
  private int selection;
  private int selectionMax;
  private byte[][] gates;
  private boolean[][] tileFlags;
  private int platformDirection;
  private int platformIndex;
  private int[][] platforms;
  private int platformCount;
  private int[][] npcPositions;
  private int screenState;
  private int equipKindCount;
  private int equipTarget;
  public boolean quit;
  private int battleRound;
  private int battleTurn;
  private boolean messageDone;
  private Graphics offscreenGraphics;
  private boolean saveExists;
  private int listTop;
  private int listLast;
  private int listCursor;
  private Image backgroundImage;
  private Image[] battleImages;
  private static int frameDelay = 50;
  private int gameAction;
  private int[][] enemies;
  private Main main;
  private byte[][] tiles;
  private byte[][] mapEvents;
  private int money;
  private byte[][] popups;
  private int warpTarget;
  private int[] equipShopList;
  private int[][] actions;
  private int[][] enemySlots;
  private int[][] skillChoices;
  private int[] itemShopList;
  private int[][] itemChoices;
  private int lastHeroX;
  private int lastHeroY;
  public Player musicPlayer;
  private boolean frozen;
  private int itemKindCount;
  private int encounterSteps;
  private int[][] party;
  private boolean heroWalking;
  private int[] equipment;
  private int[] items;
  private int crateDirection;
  private int crateIndex;
  private int[][] crates;
  public boolean running;
  private int mode;
  private int scriptState;
  private int transitionSpeed;
  private int state;
  private int stepCount;
  private byte[][] npcs;
  public int mapId;
  private int frameCount;
  private byte[][] scriptTriggers;

  public final boolean run() {
    running = true;
    long lastFrame = 0L;
    while (running && !this.quit) {
      if (!main.paused) {
        if (this.quit) {
          return true;
        }
        long now;
        // Updates run at most once every frameDelay ms (50, so up to 20 a second), and the loop
        // spins between them without sleeping. While frozen, the update and the repaint are
        // skipped but the timer keeps moving.
        if ((now = System.currentTimeMillis()) >= frameDelay + lastFrame) {
          lastFrame = now;
          if (!frozen) {
            // frameCount wraps to 0 after 99999999, so it never overflows.
            frameCount = frameCount < 99999999 ? frameCount + 1 : 0;
            switch (mode) {
              case 1:
                updateTitle();
                break;
              case 2:
                switch (state) {
                  case 14:
                    // Loading needs saveExists; without it, state 11 takes over.
                    if (!saveExists) {
                      state = 11;
                      screenState = 11;
                      break;
                    }
                    switchMode(0, 2);
                    initWorld();
                    initParty();
                    loadGame();
                    break;
                  case 18:
                    switchMode(0, 2);
                    mode = 3;
                    initParty();
                    initWorld();
                    switchMode(3, 0);
                    break;
                  default:
                    break;
                }
                break;
              case 3:
                {
                  // A running script takes over mode 3: no state below updates while scriptState
                  // is 1.
                  if (scriptState == 1) {
                    runScript();
                    break;
                  }
                  switch (state) {
                    case 12:
                      releaseResources();
                      // Battle images are dropped before leaving for mode 2.
                      for (int index = 0; index < 5; index++) {
                        battleImages[index] = null;
                      }
                      switchMode(2, 3);
                      break;
                    case 13:
                      screenState = 0;
                      // State 62 follows a successful save and 63 a failed one.
                      if (saveGame()) {
                        state = 62;
                        screenState = 62;
                        break;
                      }
                      state = 63;
                      screenState = 63;
                      break;
                    case 14:
                      screenState = 0;
                      if (!saveExists) {
                        state = 59;
                        screenState = 59;
                        break;
                      }
                      switchMode(0, 3);
                      loadGame();
                      state = 19;
                      screenState = 19;
                      break;
                    case 19:
                      {
                        // The camera is recentred on the hero every frame, before input is read.
                        centerCamera(party[0][16], party[0][17]);
                        refreshView(party[0][16], party[0][17]);
                        if (!inputLocked) {
                          // Each walking frame moves 4 pixels and advances the frame within the
                          // direction's group of four: 0–3 for direction 0, 4–7 for 1, 8–11 for 2
                          // and 12–15 for 3. The walk ends when the frame wraps to a multiple of
                          // 4, after four frames or 16 pixels, one tile.
                          if (heroWalking) {
                            switch (party[0][19]) {
                              case 0:
                                party[0][18] = (party[0][18] + 1) % 4;
                                party[0][17] += 4;
                                break;
                              case 1:
                                party[0][18] = (party[0][18] + 1) % 4 + 4;
                                party[0][16] -= 4;
                                break;
                              case 2:
                                party[0][18] = (party[0][18] + 1) % 4 + 8;
                                party[0][17] -= 4;
                                break;
                              case 3:
                                party[0][18] = (party[0][18] + 1) % 4 + 12;
                                party[0][16] += 4;
                                break;
                              default:
                                break;
                            }
                            if (party[0][18] % 4 == 0) {
                              heroWalking = false;
                            }
                          } else if (party[0][18] % 4 == 0) {
                            // The values 1, 2, 5 and 6 equal Canvas.UP, LEFT, RIGHT and DOWN. The
                            // first press in a new direction only turns the hero: the frame base
                            // is direction × 4, e.g. 2 × 4 = 8 for up. A step needs a second press
                            // while already facing that way.
                            keys: switch (keyCode) {
                              case 1:
                                if (party[0][18] != 8) {
                                  party[0][18] = 8;
                                  party[0][19] = 2;
                                  break;
                                }
                                // Screen position plus cameraX - 176 and cameraY - 208 gives map
                                // pixels, and / 16 gives the tile, offset by one toward the step.
                                // Tiles below walkableLimit are walkable. Tiles walkableLimit and
                                // walkableLimit + 1 are not walkable for the hero, but platforms
                                // may slide over them.
                                if (tiles[(party[0][17] + cameraY - 208) / 16 - 1][(party[0][16] + cameraX - 176) / 16] < walkableLimit && !platformMoving) {
                                  moveUp();
                                  platformContact = false;
                                  break;
                                }
                                if (platformCount > 0 && !platformMoving) {
                                  for (int index = 0; index < platformCount; index++) {
                                    // The probe is an 8×4 strip starting 12 pixels above heroY.
                                    // Meeting a platform there lets the hero step onto it and
                                    // records which one.
                                    if (intersects(party[0][16] + cameraX - 176, party[0][17] + cameraY - 208 - 8 - 4,
                                        platforms[index][0], platforms[index][1], 8, 4, platforms[index][2], platforms[index][3])) {
                                      moveUp();
                                      platformContact = true;
                                      platformIndex = index;
                                      break keys;
                                    }
                                  }
                                }
                                // Getting here means the adjacent tile is not walkable and no
                                // platform lies ahead. If the hero last stepped onto a platform,
                                // the blocked push becomes a slide of that platform in the facing
                                // direction.
                                if (platformContact) {
                                  platformContact = false;
                                  platformMoving = true;
                                  platformDirection = 2;
                                }
                                break;
                              case 2:
                                if (party[0][18] != 4) {
                                  party[0][18] = 4;
                                  party[0][19] = 1;
                                  break;
                                }
                                if (tiles[(party[0][17] + cameraY - 208) / 16][(party[0][16] + cameraX - 176) / 16 - 1] < walkableLimit && !platformMoving) {
                                  moveLeft();
                                  platformContact = false;
                                  break;
                                }
                                if (platformCount > 0 && !platformMoving) {
                                  for (int index = 0; index < platformCount; index++) {
                                    if (intersects(party[0][16] + cameraX - 176 - 8 - 4, party[0][17] + cameraY - 208,
                                        platforms[index][0], platforms[index][1], 4, 8, platforms[index][2], platforms[index][3])) {
                                      moveLeft();
                                      platformContact = true;
                                      platformIndex = index;
                                      break keys;
                                    }
                                  }
                                }
                                if (platformContact) {
                                  platformContact = false;
                                  platformMoving = true;
                                  platformDirection = 1;
                                }
                                break;
                              case 5:
                                if (party[0][18] != 12) {
                                  party[0][18] = 12;
                                  party[0][19] = 3;
                                  break;
                                }
                                if (tiles[(party[0][17] + cameraY - 208) / 16][(party[0][16] + cameraX - 176) / 16 + 1] < walkableLimit && !platformMoving) {
                                  moveRight();
                                  platformContact = false;
                                  break;
                                }
                                if (platformCount > 0 && !platformMoving) {
                                  for (int index = 0; index < platformCount; index++) {
                                    if (intersects(party[0][16] + cameraX - 176 + 24 + 4, party[0][17] + cameraY - 208,
                                        platforms[index][0], platforms[index][1], 4, 8, platforms[index][2], platforms[index][3])) {
                                      moveRight();
                                      platformContact = true;
                                      platformIndex = index;
                                      break keys;
                                    }
                                  }
                                }
                                if (platformContact) {
                                  platformContact = false;
                                  platformMoving = true;
                                  platformDirection = 3;
                                }
                                break;
                              case 6:
                                if (party[0][18] != 0) {
                                  party[0][18] = 0;
                                  party[0][19] = 0;
                                  break;
                                }
                                if (tiles[(party[0][17] + cameraY - 208) / 16 + 1][(party[0][16] + cameraX - 176) / 16] < walkableLimit && !platformMoving) {
                                  moveDown();
                                  platformContact = false;
                                  break;
                                }
                                if (platformCount > 0 && !platformMoving) {
                                  for (int index = 0; index < platformCount; index++) {
                                    if (intersects(party[0][16] + cameraX - 176, party[0][17] + cameraY - 208 + 24 + 4,
                                        platforms[index][0], platforms[index][1], 8, 4, platforms[index][2], platforms[index][3])) {
                                      moveDown();
                                      platformContact = true;
                                      platformIndex = index;
                                      break keys;
                                    }
                                  }
                                }
                                if (platformContact) {
                                  platformContact = false;
                                  platformMoving = true;
                                  platformDirection = 0;
                                }
                                break;
                              default:
                                break;
                            }
                          }
                        }
                        // Platform being pushed by the hero
                        if (platformMoving) {
                          // A dx or dy of 20 or -4 has two uses. The full value probes the tile
                          // the leading edge enters: at x = 32, (32 + 20) / 16 is column 3 to the
                          // right and (32 - 4) / 16 is column 1 to the left. dx % 16 is the
                          // 4-pixel step per frame, so one tile takes four frames.
                          int vertical = 0;
                          int dx = 0;
                          int dy = 0;
                          switch (platformDirection) {
                            case 0:
                              dy = 20;
                              vertical = 1;
                              break;
                            case 1:
                              dx = -4;
                              vertical = 0;
                              break;
                            case 2:
                              dy = -4;
                              vertical = 1;
                              break;
                            case 3:
                              dx = 20;
                              vertical = 0;
                              break;
                            default:
                              break;
                          }
                          // A platform moves only across its long side. One wider than tall can be
                          // pushed only up or down; any other, square included, only left or
                          // right. A push along the wrong axis is refused at once.
                          boolean canPush = vertical == (platforms[platformIndex][2] > platforms[platformIndex][3] ? 1 : 0);
                          if (canPush) {
                            int platformX = platforms[platformIndex][0];
                            int platformY = platforms[platformIndex][1];
                            int platformWidth = platforms[platformIndex][2];
                            int platformHeight = platforms[platformIndex][3];
                            boolean free;
                            check: {
                              // Obstacles are checked only while the platform sits exactly on the
                              // 16-pixel grid. Between grid points the slide always continues, so
                              // a started step always completes its tile.
                              if (platformX % 16 == 0 && platformY % 16 == 0) {
                                if (platformX + dx >= 0 && platformX + dx <= cameraX
                                    && platformY + dy >= 0 && platformY + dy <= cameraY) {
                                  int column = (platformX + dx) / 16;
                                  int row = (platformY + dy) / 16;
                                  int columns = platformWidth / 16;
                                  int rows = platformHeight / 16;
                                  int offset = 0;
                                  while (column + offset < cameraX / 16) {
                                    // Each destination cell must hold exactly walkableLimit or
                                    // walkableLimit + 1. Only the top row and the left column of
                                    // the shifted footprint are scanned.
                                    if (tiles[row][column + offset] < walkableLimit
                                        || tiles[row][column + offset] > walkableLimit + 1) {
                                      free = false;
                                      break check;
                                    }
                                    if (++offset >= columns) {
                                      break;
                                    }
                                  }
                                  offset = 0;
                                  while (row + offset < cameraY / 16) {
                                    if (tiles[row + offset][column] < walkableLimit
                                        || tiles[row + offset][column] > walkableLimit + 1) {
                                      free = false;
                                      break check;
                                    }
                                    if (++offset >= rows) {
                                      break;
                                    }
                                  }
                                  free = true;
                                } else {
                                  free = false;
                                }
                              } else {
                                free = true;
                              }
                            }
                            canPush = free;
                          }
                          // Overlap with other platforms is also tested only on the grid, using
                          // the pushed platform's own size one step ahead.
                          if (canPush && platforms[platformIndex][0] % 16 == 0 && platforms[platformIndex][1] % 16 == 0) {
                            for (int other = 0; other < platformCount; other++) {
                              if (other != platformIndex && intersects(platforms[platformIndex][0] + dx % 16,
                                  platforms[platformIndex][1] + dy % 16, platforms[other][0], platforms[other][1],
                                  platforms[platformIndex][2], platforms[platformIndex][3], platforms[other][2], platforms[other][3])) {
                                canPush = false;
                                break;
                              }
                            }
                          }
                          // A blocked platform leaves platformContact set, so the hero still
                          // counts as standing on it and the next push into a wall starts it
                          // again.
                          if (!canPush) {
                            platformContact = true;
                            platformMoving = false;
                          } else {
                            // The hero's screen position moves with the platform. Only a block
                            // ends the slide, so the platform keeps travelling, carrying the hero,
                            // until something stops it.
                            platforms[platformIndex][0] += dx % 16;
                            platforms[platformIndex][1] += dy % 16;
                            party[0][16] += dx % 16;
                            party[0][17] += dy % 16;
                          }
                        }
                        // Crate being pushed, or a push starting
                        if (crateMoving) {
                          int vertical = 0;
                          int dx = 0;
                          int dy = 0;
                          switch (crateDirection) {
                            case 0:
                              dy = 20;
                              vertical = 1;
                              break;
                            case 1:
                              dx = -4;
                              vertical = 0;
                              break;
                            case 2:
                              dy = -4;
                              vertical = 1;
                              break;
                            case 3:
                              dx = 20;
                              vertical = 0;
                              break;
                            default:
                              break;
                          }
                          boolean canPush;
                          // Crates follow the same axis rule as platforms; canMove is consulted on
                          // every frame of the slide.
                          if (canPush = vertical == (crates[crateIndex][2] > crates[crateIndex][3] ? 1 : 0)) {
                            canPush = canMove(crates[crateIndex][0], crates[crateIndex][1],
                                crates[crateIndex][2], crates[crateIndex][3], dx, dy);
                          }
                          // Overlap with other crates and with stones is tested only on the grid,
                          // once per tile.
                          if (crates[crateIndex][0] % 16 == 0 && crates[crateIndex][1] % 16 == 0) {
                            if (canPush) {
                              for (int other = 0; other < crates.length; other++) {
                                if (other != crateIndex && intersects(crates[crateIndex][0] + dx % 16,
                                    crates[crateIndex][1] + dy % 16, crates[other][0], crates[other][1],
                                    crates[crateIndex][2], crates[crateIndex][3], crates[other][2], crates[other][3])) {
                                  canPush = false;
                                  break;
                                }
                              }
                            }
                            if (canPush && stonesEnabled) {
                              for (int stone = 0; stone < stones.length; stone++) {
                                if (intersects(crates[crateIndex][0] + dx % 16, crates[crateIndex][1] + dy % 16,
                                    stones[stone][0], stones[stone][1], crates[crateIndex][2], crates[crateIndex][3],
                                    stones[stone][2], stones[stone][3])) {
                                  canPush = false;
                                  break;
                                }
                              }
                            }
                          }
                          if (!canPush) {
                            onCrateStopped();
                            crateMoving = false;
                            inputLocked = false;
                          } else {
                            // A crate does not stop at the next grid cell. It keeps sliding 4
                            // pixels a frame until blocked, with the camera following.
                            // crates[i][5] flips between 0 and 1 on each step.
                            crates[crateIndex][0] += dx % 16;
                            crates[crateIndex][1] += dy % 16;
                            crates[crateIndex][5] = (crates[crateIndex][5] + 1) % 2;
                            centerCamera(crates[crateIndex][0] - cameraX + 176, crates[crateIndex][1] - cameraY + 208);
                            refreshView(crates[crateIndex][0] - cameraX + 176, crates[crateIndex][1] - cameraY + 208);
                          }
                        } else if (cratesEnabled && heroWalking) {
                          int heroX = party[0][16] + cameraX - 176;
                          int heroY = party[0][17] + cameraY - 208;
                          // Steps are 4 pixels, so a coordinate of 4 mod 8 means the hero is
                          // partway into a tile. Only then is the 16×16 hero box tested against
                          // each crate, and the push takes the hero's facing.
                          if (heroX % 8 == 4 || heroY % 8 == 4) {
                            for (int crate = 0; crate < crates.length; crate++) {
                              if (intersects(heroX, heroY, crates[crate][0], crates[crate][1], 16, 16,
                                  crates[crate][2], crates[crate][3])) {
                                crateMoving = true;
                                crateIndex = crate;
                                crateDirection = party[0][19];
                                onPushStart();
                                break;
                              }
                            }
                          }
                        }
                        // Stone being pushed, or a push starting
                        if (stoneMoving) {
                          int dx = 0;
                          int dy = 0;
                          switch (stoneDirection) {
                            case 0:
                              dy = 20;
                              break;
                            case 1:
                              dx = -4;
                              break;
                            case 2:
                              dy = -4;
                              break;
                            case 3:
                              dx = 20;
                              break;
                            default:
                              break;
                          }
                          // Stones have no axis rule and can be pushed in any direction.
                          boolean canPush = canMove(stones[stoneIndex][0], stones[stoneIndex][1], stones[stoneIndex][2],
                              stones[stoneIndex][3], dx, dy);
                          if (stones[stoneIndex][0] % 16 == 0 && stones[stoneIndex][1] % 16 == 0) {
                            if (canPush) {
                              for (int other = 0; other < stones.length; other++) {
                                if (other != stoneIndex && intersects(stones[stoneIndex][0] + dx % 16,
                                    stones[stoneIndex][1] + dy % 16, stones[other][0], stones[other][1],
                                    stones[stoneIndex][2], stones[stoneIndex][3], stones[other][2], stones[other][3])) {
                                  canPush = false;
                                  break;
                                }
                              }
                            }
                            if (canPush && cratesEnabled) {
                              for (int crate = 0; crate < crates.length; crate++) {
                                if (intersects(stones[stoneIndex][0] + dx % 16, stones[stoneIndex][1] + dy % 16,
                                    crates[crate][0], crates[crate][1], stones[stoneIndex][2], stones[stoneIndex][3],
                                    crates[crate][2], crates[crate][3])) {
                                  canPush = false;
                                  break;
                                }
                              }
                            }
                          }
                          if (!canPush) {
                            stoneMoving = false;
                            inputLocked = false;
                          } else {
                            stones[stoneIndex][0] += dx % 16;
                            stones[stoneIndex][1] += dy % 16;
                            // A stone moves exactly one tile per push. Once it is back on the
                            // 16-pixel grid, onStoneSettled runs and input unlocks.
                            if (stones[stoneIndex][0] % 16 == 0 && stones[stoneIndex][1] % 16 == 0) {
                              onStoneSettled();
                              stoneMoving = false;
                              inputLocked = false;
                            }
                          }
                        } else if (stonesEnabled && heroWalking) {
                          int heroX = party[0][16] + cameraX - 176;
                          int heroY = party[0][17] + cameraY - 208;
                          if (heroX % 8 == 4 || heroY % 8 == 4) {
                            for (int stone = 0; stone < stones.length; stone++) {
                              if (intersects(heroX, heroY, stones[stone][0], stones[stone][1], 16, 16,
                                  stones[stone][2], stones[stone][3])) {
                                stoneMoving = true;
                                stoneIndex = stone;
                                stoneDirection = party[0][19];
                                onPushStart();
                                break;
                              }
                            }
                          }
                        }
                        // Pressure plates: pressed while a stone, crate or the hero stands on them
                        for (int plate = 0; plate < plates.length; plate++) {
                          boolean pressed = false;
                          if (plates[plate][0] == 0) {
                            break;
                          }
                          if (stonesEnabled) {
                            // plates[][1] and plates[][2] are the tile column and row, shifted by
                            // 4 into pixels. Stones are tested as 16×16 whatever their size,
                            // crates at their own size, and the hero as 16×16 at map pixels. Each
                            // loop stops at the first covering piece.
                            for (int stone = 0; stone < stones.length && !(pressed = intersects(plates[plate][1] << 4,
                                plates[plate][2] << 4, stones[stone][0], stones[stone][1], 16, 16,
                                16, 16)); stone++) {}
                          }
                          if (cratesEnabled && !pressed) {
                            for (int crate = 0; crate < crates.length && !(pressed = intersects(plates[plate][1] << 4,
                                plates[plate][2] << 4, crates[crate][0], crates[crate][1], 16, 16,
                                crates[crate][2], crates[crate][3])); crate++) {}
                          }
                          if (!pressed) {
                            pressed = intersects(plates[plate][1] << 4, plates[plate][2] << 4,
                                party[0][16] + cameraX - 176,
                                party[0][17] + cameraY - 208, 16, 16, 16, 16);
                          }
                          // The tile and plates[][0] both get 12 or 13 every frame, so a plate
                          // releases as soon as nothing covers it. plates[][0] == 0 ends the list,
                          // and this write never puts 0 back.
                          tiles[plates[plate][2]][plates[plate][1]] = pressed ? (byte) 13 : (byte) 12;
                          plates[plate][0] = pressed ? (byte) 13 : (byte) 12;
                        }
                        // Gates open when all of their linked plates are pressed
                        for (int gate = 0; gate < gates.length && gates[gate][0] != 0; gate++) {
                          if (gates[gate][0] != 3) {
                            boolean open = true;
                            int shift = 0;
                            int plate = gates[gate][1] & 0xf;
                            do {
                              open &= plates[plate][0] == 13;
                              shift++;
                            } while ((plate = gates[gate][1] >> (shift << 2) & 0xf) > 0);
                            if (open) {
                              gates[gate][0] = 1;
                              tiles[gates[gate][3]][gates[gate][2]] = 14;
                              tiles[gates[gate][3] - 1][gates[gate][2]] = 15;
                            } else {
                              gates[gate][0] = 2;
                              tiles[gates[gate][3]][gates[gate][2]] = 22;
                              tiles[gates[gate][3] - 1][gates[gate][2]] = 16;
                            }
                          }
                        }
                        int event = 0;
                        // There are at most five events, and type -1 ends the list. Event tiles
                        // are converted to screen coordinates to match the hero's screen position.
                        // Only the first overlapping event acts.
                        while (event < 5 && mapEvents[event][0] != -1) {
                          int eventX = (mapEvents[event][2] << 4) - cameraX + 176;
                          int eventY = (mapEvents[event][3] << 4) - cameraY + 208;
                          byte eventWidth = mapEvents[event][6];
                          byte eventHeight = mapEvents[event][7];
                          if (!intersects(party[0][16], party[0][17], eventX, eventY, 16, 16, eventWidth, eventHeight)) {
                            event++;
                            continue;
                          }
                          // Type 0 shows a message, ends the walk at the facing's frame base and
                          // moves the hero 4 pixels back against the facing direction.
                          if (mapEvents[event][0] == 0) {
                            state = 57;
                            screenState = 57;
                            showMessage(messageText(mapEvents[event][1]));
                            heroWalking = false;
                            party[0][18] = party[0][19] << 2;
                            switch (party[0][19]) {
                              case 0:
                                party[0][17] -= 4;
                                break;
                              case 1:
                                party[0][16] += 4;
                                break;
                              case 2:
                                party[0][17] += 4;
                                break;
                              case 3:
                                party[0][16] -= 4;
                                break;
                              default:
                                break;
                            }
                          } else {
                            state = 58;
                            screenState = 58;
                            // Any other type warps. warpTarget holds [4] in the high 16 bits and
                            // [5] in the low 16.
                            warpTarget = mapEvents[event][4] << 16 | mapEvents[event][5];
                          }
                          break;
                        }
                        // Random encounters and MP regeneration while walking
                        if (mapId <= 15 && mapId != 12 && !heroWalking && (!platformContact && !platformMoving)
                            && (party[0][16] != lastHeroX || party[0][17] != lastHeroY)) {
                          stepCount++;
                          lastHeroX = party[0][16];
                          lastHeroY = party[0][17];
                          // On every third step (1, 4, 7, ...) each of the three members gains one
                          // point of [1], capped at [7].
                          if (stepCount % 3 == 1) {
                            for (int member = 0; member < 3; member++) {
                              party[member][1] = party[member][1] >= party[member][7]
                                  ? party[member][7] : party[member][1] + 1;
                            }
                          }
                          // Reaching encounterSteps starts a random battle, with all arguments -1,
                          // and resets the count. Items 10 and 11 move this threshold.
                          if (stepCount >= encounterSteps) {
                            setupBattle(-1, -1, -1);
                            switchMode(4, 3);
                            stepCount = 0;
                          }
                        }
                        if (!heroWalking) {
                          int heroX = party[0][16] + cameraX - 176;
                          int heroY = party[0][17] + cameraY - 208;
                          // There are at most five triggers, and [1] == 0 ends the list. A trigger
                          // fires only on map [2] and only while the hero stands still. Type 1
                          // needs the exact tile [3], [4]; type 2 needs any overlap with a box [5]
                          // by [6] tiles.
                          for (int trigger = 0; trigger < 5 && scriptTriggers[trigger][1] != 0; trigger++) {
                            if (scriptTriggers[trigger][2] == mapId) {
                              switch (scriptTriggers[trigger][1]) {
                                case 1:
                                  if (heroX == scriptTriggers[trigger][3] << 4
                                      && heroY == scriptTriggers[trigger][4] << 4) {
                                    scriptState = 1;
                                    runScript();
                                  }
                                  break;
                                case 2:
                                  if (intersects(heroX, heroY, scriptTriggers[trigger][3] << 4,
                                      scriptTriggers[trigger][4] << 4, 16, 16,
                                      scriptTriggers[trigger][5] << 4, scriptTriggers[trigger][6] << 4)) {
                                    scriptState = 1;
                                    runScript();
                                  }
                                  break;
                                default:
                                  break;
                              }
                            }
                          }
                        }
                        break;
                      }
                    case 31:
                      {
                        int effect;
                        int cost;
                        // Bits 4–7 of skillInfo give the effect, and 0 means the skill cannot be
                        // used here. The cost must not exceed party[actor][1], which pays it.
                        // Effects 1 and 2 add power to [0], capped at [6], for the chosen target
                        // or for all three slots. Effects 3 and 4 raise [2] or [3] by power
                        // percent: 50 with power 20 becomes 50 × 120 / 100 = 60, truncated.
                        if ((effect = skillInfo(currentActor, skillChoices[currentActor][0]) >> 4 & 0xf) > 0
                            && (cost = skillCost(currentActor, skillChoices[currentActor][0])) <= party[currentActor][1]) {
                          party[currentActor][1] -= cost;
                          int power = skillPower(currentActor, skillChoices[currentActor][0]);
                          if (effect == 1) {
                            party[skillChoices[currentActor][1]][0] += power;
                            if (party[skillChoices[currentActor][1]][0] > party[skillChoices[currentActor][1]][6]) {
                              party[skillChoices[currentActor][1]][0] = party[skillChoices[currentActor][1]][6];
                            }
                          } else if (effect == 2) {
                            for (int member = 0; member < 3; member++) {
                              party[member][0] += power;
                              if (party[member][0] > party[member][6]) {
                                party[member][0] = party[member][6];
                              }
                            }
                          } else if (effect == 3) {
                            party[skillChoices[currentActor][1]][2] = party[skillChoices[currentActor][1]][2]
                                * (100 + power) / 100;
                          } else if (effect == 4) {
                            party[skillChoices[currentActor][1]][3] = party[skillChoices[currentActor][1]][3]
                                * (100 + power) / 100;
                          }
                          state = 22;
                          screenState = 22;
                          listTop = 0;
                          selection = currentActor;
                          listLast = party[currentActor][4] - 1;
                          selectionMax = targetCount() - 1;
                          prepareSkillMenu();
                          break;
                        }
                        state = 34;
                        screenState = 34;
                        break;
                      }
                    case 32:
                      {
                        int chosen = 0;
                        int seen = 0;
                        // The cursor counts only kinds with a nonzero count, so this finds the
                        // listCursor-th owned kind among 37. If none matches, kind 0 is used.
                        for (int kind = 0; kind < 37; kind++) {
                          if (equipment[kind] != 0) {
                            if (seen == listCursor) {
                              chosen = kind;
                              break;
                            }
                            seen++;
                          }
                        }
                        int info;
                        // equipInfo holds a 4-bit flag per member: member 0 in bits 28–31, member
                        // 1 in bits 24–27, and so on. A flag of 1 means that member may equip the
                        // item. The low nibble is the party field that serves as the slot.
                        if (((info = equipInfo(chosen)) >> 28 - (equipTarget << 2) & 0xf) == 1) {
                          int previous;
                          if ((previous = party[equipTarget][info & 0xf]) != -1) {
                            // equipBonus packs two stat changes: an amount in bits 0–7 for the
                            // field named in bits 8–15, and an optional second amount in bits
                            // 16–23 for the field in bits 24–31. The old item's bonus is removed
                            // before the new one is added.
                            int bonus = equipBonus(previous);
                            party[equipTarget][bonus >> 8 & 0xff] -= bonus & 0xff;
                            if ((bonus >> 16 & 0xff) > 0) {
                              party[equipTarget][bonus >> 24 & 0xff] -= bonus >> 16 & 0xff;
                            }
                          }
                          int bonus = equipBonus(chosen);
                          party[equipTarget][bonus >> 8 & 0xff] += bonus & 0xff;
                          if ((bonus >> 16 & 0xff) > 0) {
                            party[equipTarget][bonus >> 24 & 0xff] += bonus >> 16 & 0xff;
                          }
                          // Only [1] is clamped here, to [7], which the swap may have lowered; [0]
                          // is left as is.
                          party[equipTarget][1] = party[equipTarget][1] > party[equipTarget][7]
                              ? party[equipTarget][7] : party[equipTarget][1];
                          // equipKindCount counts kinds with a nonzero count. It rises when the
                          // returned kind goes from 0 to 1 and falls when the chosen kind reaches
                          // 0. itemKindCount follows the same rule in the shops and exchanges.
                          if (previous != -1) {
                            if (equipment[previous] == 0) {
                              equipKindCount++;
                            }
                            equipment[previous]++;
                          }
                          equipment[chosen]--;
                          if (equipment[chosen] == 0) {
                            equipKindCount--;
                          }
                          party[equipTarget][info & 0xf] = chosen;
                          state = 23;
                          screenState = 23;
                          rebuildEquipList();
                          listTop = 0;
                          listLast = equipKindCount - 1;
                          listCursor = 0;
                          break;
                        }
                        state = 34;
                        screenState = 34;
                        break;
                      }
                    case 33:
                      {
                        // Items 8 and 12 cannot be used here, and item 9 works only on maps 4 to
                        // 15.
                        if (itemChoices[currentActor][0] != 8 && itemChoices[currentActor][0] != 12) {
                          if (itemChoices[currentActor][0] == 9) {
                            if (3 < mapId && mapId < 16) {
                              teleport();
                              state = 19;
                              screenState = 19;
                              consumeItem();
                              break;
                            }
                            state = 34;
                            screenState = 34;
                            break;
                          }
                          if (itemChoices[currentActor][0] == 10) {
                            encounterSteps += 5;
                            consumeItem();
                            state = 19;
                            screenState = 19;
                            break;
                          }
                          if (itemChoices[currentActor][0] == 11) {
                            // Item 10 adds 5 to encounterSteps. Item 11 subtracts 5 but never goes
                            // below 1: 8 becomes 3 and 6 becomes 1.
                            encounterSteps = encounterSteps > 6 ? encounterSteps - 5 : 1;
                            consumeItem();
                            state = 19;
                            screenState = 19;
                            break;
                          }
                          // itemInfo has a 4-bit flag per target, starting at bits 24–27 for
                          // target 0. The effect packs stat changes the same way as equipBonus.
                          // The item is consumed before the effect is applied, and [0] and [1] are
                          // then clamped to [6] and [7].
                          if ((itemInfo(itemChoices[currentActor][0]) >> 24 - (itemChoices[currentActor][1] << 2)
                              & 0xf) == 1) {
                            consumeItem();
                            int effect = itemEffect(itemChoices[currentActor][0]);
                            int target = itemChoices[currentActor][1];
                            applyStatDelta(target, effect >> 8 & 0xff, effect & 0xff);
                            if ((effect >> 16 & 0xff) > 0) {
                              applyStatDelta(target, effect >> 24 & 0xff, effect >> 16 & 0xff);
                            }
                            party[target][0] = party[target][0] > party[target][6] ? party[target][6]
                                : party[target][0];
                            party[target][1] = party[target][1] > party[target][7] ? party[target][7]
                                : party[target][1];
                            state = 24;
                            screenState = 24;
                            listTop = 0;
                            listCursor = 0;
                            listLast = itemKindCount - 1;
                            rebuildItemList();
                            updateItemMenu();
                            break;
                          }
                          state = 34;
                          screenState = 34;
                          break;
                        }
                        state = 34;
                        screenState = 34;
                        break;
                      }
                    case 36:
                      {
                        int count = 0;
                        // Shift binds looser than + and -, so this is (20 - mapId) << 2: map 17
                        // reads bits 12–15 of itemInfo and map 20 reads bits 0–3. Each entry packs
                        // kind << 16 plus a price that must fit in 16 bits; -1 ends a list shorter
                        // than 13, and selectionMax 999 caps the quantity.
                        int shift = 3 - mapId + 17 << 2;
                        for (int kind = 0; kind < 13; kind++) {
                          if ((itemInfo(kind) >> shift & 0xf) != 0) {
                            itemShopList[count++] = (kind << 16) + itemPrice(0, kind);
                          }
                        }
                        if (count < 13) {
                          itemShopList[count] = -1;
                        }
                        listCursor = 0;
                        listTop = 0;
                        listLast = count - 1;
                        selection = 0;
                        selectionMax = 999;
                        state = 38;
                        screenState = 38;
                        break;
                      }
                    case 37:
                      openItemSellMenu();
                      break;
                    case 40:
                      {
                        // selection is the quantity; 0 returns to the list with the scroll at the
                        // cursor. The total is quantity times unit price and is charged only if
                        // money covers it. The result message then shows under screenState 61
                        // while state stays here until the message closes.
                        if (confirmState == 0) {
                          if (selection == 0) {
                            state = 38;
                            screenState = 38;
                            listTop = listCursor;
                            selection = 0;
                            break;
                          }
                          int total;
                          if ((total = selection * (itemShopList[listCursor] & 0xffff)) <= money) {
                            if (items[itemShopList[listCursor] >> 16] == 0) {
                              itemKindCount++;
                            }
                            money -= total;
                            items[itemShopList[listCursor] >> 16] += selection;
                            showMessage("\u4ea4\u6613\u6210\u529f\uff01");
                          } else {
                            showMessage("\u94f6\u4e24\u4e0d\u8db3\uff01");
                          }
                          screenState = 61;
                        }
                        updateMessage();
                        if (messageDone) {
                          messageDone = false;
                          state = 38;
                          screenState = 38;
                          listCursor = 0;
                          listTop = 0;
                          selection = 0;
                        }
                        break;
                      }
                    case 43:
                      {
                        if (confirmState == 0) {
                          if (selection == 0) {
                            state = 41;
                            screenState = 41;
                            listTop = listCursor;
                            selection = 0;
                            break;
                          }
                          // Selling pays the listed unit price times the quantity. The kind count
                          // drops when the stock reaches 0.
                          int total = selection * (itemShopList[listCursor] & 0xffff);
                          money += total;
                          items[itemShopList[listCursor] >> 16] -= selection;
                          if (items[itemShopList[listCursor] >> 16] == 0) {
                            itemKindCount--;
                          }
                          showMessage("\u4ea4\u6613\u6210\u529f\uff01");
                          screenState = 61;
                        }
                        updateMessage();
                        if (messageDone) {
                          messageDone = false;
                          openItemSellMenu();
                        }
                        break;
                      }
                    case 45:
                      {
                        int count = 0;
                        // Same scheme for equipment: (21 - mapId) << 2 over 37 kinds, so map 18
                        // reads bits 12–15 of equipInfo.
                        int shift = 4 - mapId + 17 << 2;
                        for (int kind = 0; kind < 37; kind++) {
                          if ((equipInfo(kind) >> shift & 0xf) != 0) {
                            equipShopList[count++] = (kind << 16) + equipPrice(0, kind);
                          }
                        }
                        if (count < 37) {
                          equipShopList[count] = -1;
                        }
                        listCursor = 0;
                        listTop = 0;
                        listLast = count - 1;
                        selection = 0;
                        selectionMax = 999;
                        state = 47;
                        screenState = 47;
                        break;
                      }
                    case 46:
                      openEquipSellMenu();
                      break;
                    case 49:
                      {
                        if (confirmState == 0) {
                          if (selection == 0) {
                            state = 47;
                            screenState = 47;
                            listTop = listCursor;
                            selection = 0;
                            break;
                          }
                          int total;
                          if ((total = selection * (equipShopList[listCursor] & 0xffff)) <= money) {
                            if (equipment[equipShopList[listCursor] >> 16] == 0) {
                              equipKindCount++;
                            }
                            money -= total;
                            equipment[equipShopList[listCursor] >> 16] += selection;
                            showMessage("\u4ea4\u6613\u6210\u529f\uff01");
                          } else {
                            showMessage("\u94f6\u4e24\u4e0d\u8db3\uff01");
                          }
                          screenState = 61;
                        }
                        updateMessage();
                        if (messageDone) {
                          messageDone = false;
                          state = 47;
                          screenState = 47;
                          listCursor = 0;
                          listTop = 0;
                          selection = 0;
                        }
                        break;
                      }
                    case 52:
                      {
                        if (confirmState == 0) {
                          if (selection == 0) {
                            state = 50;
                            screenState = 50;
                            listTop = listCursor;
                            selection = 0;
                            break;
                          }
                          int total = selection * (equipShopList[listCursor] & 0xffff);
                          money += total;
                          equipment[equipShopList[listCursor] >> 16] -= selection;
                          if (equipment[equipShopList[listCursor] >> 16] == 0) {
                            equipKindCount--;
                          }
                          showMessage("\u4ea4\u6613\u6210\u529f\uff01");
                          screenState = 61;
                        }
                        updateMessage();
                        if (messageDone) {
                          messageDone = false;
                          openEquipSellMenu();
                        }
                        break;
                      }
                    case 54:
                      {
                        // The inn costs 20. Only members with [15] != 0 are restored, [0] to [6]
                        // and [1] to [7]. When money is short, state 55 keeps the message up and
                        // then returns to walking.
                        if (money > 19) {
                          money -= 20;
                          for (int member = 0; member < 3; member++) {
                            if (party[member][15] != 0) {
                              party[member][0] = party[member][6];
                              party[member][1] = party[member][7];
                            }
                          }
                          state = 56;
                          screenState = 56;
                          break;
                        }
                        showMessage("\u94f6\u4e24\u4e0d\u8db3\uff01");
                        state = 55;
                        screenState = 61;
                        break;
                      }
                    case 55:
                      updateMessage();
                      if (messageDone) {
                        messageDone = false;
                        state = 19;
                        screenState = 19;
                      }
                      break;
                    case 56:
                      if (fadeFinished()) {
                        state = 19;
                        screenState = 19;
                      }
                      break;
                    case 57:
                      updateMessage();
                      if (messageDone) {
                        messageDone = false;
                        state = 19;
                        screenState = 19;
                      }
                      break;
                    case 58:
                      if (fadeFinished()) {
                        state = 19;
                        screenState = 19;
                        stepCounter = 0;
                      }
                      // The map swap happens on the frame when stepCounter equals 8, while the
                      // fade is still running. fadeFinished then returns to walking and resets the
                      // counter.
                      if (stepCounter == 8) {
                        switchMode(3, 3);
                        teleport();
                        centerCamera(party[0][16], party[0][17]);
                        refreshView(party[0][16], party[0][17]);
                      }
                      break;
                    case 61:
                      updateMessage();
                      if (messageDone) {
                        messageDone = false;
                        // After an NPC's message, npcs[npcIndex][4] gives the next state. 35 and
                        // 44 open a three-way choice and 53 a two-way one. Values above 100 start
                        // event value - 100 at the tile two rows above the hero.
                        screenState = state = npcs[npcIndex][4];
                        if (state != 35 && state != 44) {
                          if (state == 53) {
                            selection = 0;
                            selectionMax = 1;
                          } else if (state > 100) {
                            startEvent(state - 100, (party[0][16] + cameraX - 176) / 16,
                                (party[0][17] + cameraY - 208) / 16 - 2);
                          }
                        } else {
                          selection = 0;
                          selectionMax = 2;
                        }
                      }
                      break;
                    case 65:
                      // The exchange needs at least one items[7]. Confirming trades one of it for
                      // one items[0]. The key value 8 equals Canvas.FIRE.
                      if (items[7] > 0) {
                        state = 66;
                        screenState = 66;
                        selection = 0;
                        selectionMax = 1;
                        break;
                      }
                      state = 19;
                      screenState = 19;
                      break;
                    case 66:
                      handleChoiceInput();
                      if (keyCode != 8 && gameAction != 7) {
                        break;
                      }
                      switch (selection) {
                        case 0:
                          items[7]--;
                          if (items[7] == 0) {
                            itemKindCount--;
                          }
                          if (items[0] == 0) {
                            itemKindCount++;
                          }
                          items[0]++;
                          showMessage("\u5927\u54e5\u54e5\uff0c\u4f60\u771f\u597d\uff01\u7ed9\u4f60\u4e00\u6839\u8349\u836f\uff01");
                          state = 57;
                          screenState = 57;
                          break;
                        case 1:
                          state = 19;
                          screenState = 19;
                          break;
                        default:
                          break;
                      }
                      break;
                    case 67:
                      state = 68;
                      screenState = 68;
                      selection = 0;
                      selectionMax = 1;
                      break;
                    case 68:
                      handleChoiceInput();
                      if (keyCode != 8 && gameAction != 7) {
                        break;
                      }
                      switch (selection) {
                        case 0:
                          // Confirming halves money with integer division, but only when more than
                          // 1 is held. Event 2 starts once that message closes.
                          if (money > 1) {
                            money /= 2;
                            showMessage("\u6211\u5df2\u7ecf\u6697\u604b\u6211\u8eab\u540e\u7684\u5973\u4eba\u5f88\u591a\u5e74\uff01");
                            state = 69;
                            screenState = 69;
                            break;
                          }
                          showMessage("\u7a77\u9b3c\uff01\u6211\u4e0d\u544a\u8bc9\u4f60\uff01");
                          state = 57;
                          screenState = 57;
                          break;
                        case 1:
                          state = 19;
                          screenState = 19;
                          break;
                        default:
                          break;
                      }
                      break;
                    case 69:
                      updateMessage();
                      if (messageDone) {
                        messageDone = false;
                        startEvent(2, (party[0][16] + cameraX - 176) / 16,
                            (party[0][17] + cameraY - 208) / 16 - 2);
                      }
                      break;
                    default:
                      // Age the floating popups and drop the ones that have expired
                      if (popups[0][0] != 0) {
                        for (int popup = 0; popup < 4 && popups[popup][0] != 0; popup++) {
                          byte[] entry = popups[popup];
                          entry[3] = (byte) (entry[3] + 1);
                          if (popups[popup][3] == 10) {
                            popups[popup][3] = 0;
                            popups[popup][0] = 0;
                            for (int later = 3; later > popup; later--) {
                              if (popups[later][0] != 0) {
                                for (int field = 0; field < 4; field++) {
                                  popups[popup][field] = popups[later][field];
                                }
                                popups[later][0] = 0;
                                popups[later][3] = 0;
                                popup--;
                                break;
                              }
                            }
                          }
                        }
                        // When the last popup expires, control goes back to a waiting script
                        // (scriptState 4) or to walking, and input unlocks.
                        if (popups[0][0] == 0) {
                          if (scriptState == 4) {
                            scriptState = 1;
                          } else {
                            state = 19;
                            screenState = 19;
                          }
                          inputLocked = false;
                        }
                      }
                      break;
                  }
                  break;
                }
              case 4:
                switch (state) {
                  case 5:
                    // random(100, ...) below 50 leads to state 22; anything else leads to state
                    // 23.
                    if (random(100, System.currentTimeMillis()) < 50) {
                      state = 22;
                      screenState = 22;
                      break;
                    }
                    state = 23;
                    screenState = 23;
                    break;
                  case 6:
                    if (stepCounter == 1) {
                      stepCounter = 0;
                      animFrame = 0;
                      state = 24;
                      screenState = 24;
                      updateBattle();
                    }
                    break;
                  case 7:
                    if (stepCounter == 0) {
                      stepCounter++;
                      animFrame = 0;
                      playEffect(1);
                      break;
                    }
                    if (stepCounter == 2) {
                      stepCounter++;
                      animFrame = 0;
                      playEffect(actions[currentActor][2]);
                      break;
                    }
                    if (stepCounter == 4) {
                      stepCounter = 0;
                      animFrame = 0;
                      state = 24;
                      screenState = 24;
                      updateBattle();
                    }
                    break;
                  case 8:
                    if (stepCounter == 1) {
                      stepCounter = 0;
                      animFrame = 0;
                      state = 24;
                      screenState = 24;
                      updateBattle();
                    }
                    break;
                  case 21:
                    if (stepCounter == 0) {
                      stepCounter++;
                      animFrame = 0;
                      playEffect(2);
                      break;
                    }
                    if (stepCounter == 2) {
                      stepCounter++;
                      animFrame = 0;
                      playEffect(enemies[currentActor][0]);
                      break;
                    }
                    if (stepCounter == 4) {
                      stepCounter = 0;
                      animFrame = 0;
                      state = 24;
                      screenState = 24;
                      updateBattle();
                    }
                    break;
                  case 24:
                    updateBattle();
                    break;
                  case 25:
                    {
                      // Pick each present enemy's kind and the party member it targets
                      for (int slot = 0; slot < 3; slot++) {
                        if (enemySlots[slot][4] >= 1) {
                          int roll = random(99, System.currentTimeMillis() * 1000L);
                          int type = enemySlots[slot][3];
                          int variant = 0;
                          // Each row of this table, picked by enemySlots[slot][3] - 16, holds
                          // cumulative roll thresholds, so only types 16 to 25 are valid. With
                          // {50, 100}, a roll below 50 picks the first kind in the matching row
                          // below and 50 or more picks the second. The last threshold is 100, so
                          // the roll must stay below 100 or the index runs past the row.
                          while (roll >= new int[][]{{100}, {100}, {50, 100}, {100},
                              {100}, {100}, {100}, {100}, {100}, {50, 100}}[type - 16][variant]) {
                            variant++;
                          }
                          // Kinds 16 and 17 set enemy[1] to 1 and every other kind sets it to 0.
                          // enemies[][3] takes a fixed value per type from the table.
                          enemies[slot][0] = new int[][]{{9}, {15}, {17, 16}, {9}, {4}, {4},
                              {13}, {3}, {9}, {17, 16}}[type - 16][variant];
                          int[] enemy = enemies[slot];
                          int kind = enemies[slot][0];
                          int ranged = 0;
                          switch (kind) {
                            case 16:
                            case 17:
                              ranged = 1;
                              break;
                            default:
                              break;
                          }
                          enemy[1] = ranged;
                          enemies[slot][2] = 0;
                          enemies[slot][3] = new int[]{21, 32, 40, 25, 23, 30, 27, 22, 20,
                              35}[type - 16];
                          actions[slot][0] = 7;
                          // The target search starts at roll % 3 and takes the first member with
                          // party[t][0] above zero and party[t][15] == 1. At least one such member
                          // must exist, or this loop never ends.
                          int target = roll % 3;
                          while (true) {
                            if (party[target][0] > 0 && party[target][15] == 1) {
                              actions[slot][1] = target;
                              break;
                            }
                            target = (target + 1) % 3;
                          }
                        }
                      }
                      // The first slot with enemySlots[][4] above zero acts first.
                      for (int slot = 0; slot < 3; slot++) {
                        if (enemySlots[slot][4] > 0) {
                          currentActor = slot;
                          break;
                        }
                      }
                      state = 21;
                      screenState = 21;
                      inBattle = true;
                      break;
                    }
                  case 28:
                    switchMode(3, 4);
                    state = 19;
                    screenState = 19;
                    // Resetting lastHeroX, lastHeroY and stepCount keeps the return from counting
                    // as a step or starting another battle at once. Members with [15] != 0 and [0]
                    // at 0 come back with 1.
                    lastHeroX = party[0][16];
                    lastHeroY = party[0][17];
                    stepCount = 0;
                    fleeing = false;
                    for (int member = 0; member < 3; member++) {
                      if (party[member][15] != 0 && party[member][0] == 0) {
                        party[member][0] = 1;
                      }
                    }
                    battleTurn = 0;
                    battleRound = 0;
                    inBattle = false;
                    // A battle started from a script hands control back to the script.
                    if (scriptState == 4) {
                      scriptState = 1;
                    }
                    if (musicEnabled) {
                      stopMusic();
                      playMusic("/res/bg.mid", -1);
                    }
                    break;
                  case 29:
                    // A lost battle returns to mode 2, dropping battle resources and restarting
                    // the map music.
                    mode = 2;
                    releaseResources();
                    switchMode(2, 4);
                    battleTurn = 0;
                    battleRound = 0;
                    inBattle = false;
                    fleeing = false;
                    if (musicEnabled) {
                      stopMusic();
                      playMusic("/res/bg.mid", -1);
                    }
                    break;
                  default:
                    break;
                }
                break;
              case 5:
                // The transition counter advances 2 + transitionSpeed per frame.
                stepCounter += 2 + transitionSpeed;
                if (state == 12) {
                  switchMode(2, 5);
                }
                break;
              default:
                break;
            }
            // System.gc runs every tenth frame, about every half second at 50 ms.
            if (frameCount % 10 == 0) {
              System.gc();
            }
            // serviceRepaints waits for the paint, so each frame is drawn before the next update.
            repaint();
            serviceRepaints();
          }
        }
        continue;
      }
      // While main.paused is set, every pass stops the music (when enabled) and calls
      // main.onPaused again. The loop keeps running until the game resumes or quit is set.
      if (musicEnabled) {
        stopMusic();
      }
      main.onPaused();
    }
    return this.quit;
  }
}
