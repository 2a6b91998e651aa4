/*
 * Draws the in-game HUD each frame and, while drawing, moves much of the run's state forward. One
 * call paints the speed gauge, a mode-dependent box at the top right (timer, flag count, combo bar
 * or points), the run-score box, a trick message of one or two lines, the grind gauge, countdown
 * sprites and checkpoint deltas, then builds or dismisses the text overlays. Between these drawing
 * steps it moves tutorial steps on, drains combo points, runs the bonus and popup timers, and at
 * the end of a run shows results, resets the run or stops the game. Game state is read and written
 * on the SnowboardScreen through static accessors that take it as their first argument.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HudRenderer  {

  /**
   * This is the only field, so the renderer keeps nothing between frames: every timer and flag it
   * touches is stored on this screen.
   */
  private final SnowboardScreen screen;
  public HudRenderer(SnowboardScreen screen) { this.screen = screen; }
/**
 * Call this exactly once per frame. Every timer here adds getFrameDelta, so skipping or repeating a
 * call changes game timing. Synchronized on this renderer.
 */
public synchronized void drawHud(Graphics g) {
    // speed gauge
    int speedFraction = SnowboardScreen.getSpeed(this.screen) - 1000;
    // Speeds of 1000 or less leave the fill empty, and speeds above 5000 keep it full.
    if (speedFraction > 4000) {
        speedFraction = 4000;
    }
    // 268435 / 16384 is about 16.384, so the range 0..4000 maps onto about 0..65535. For example,
    // 4000 gives 1073740000 >> 14 = 65535, and the increment below lifts that to 65536, a fraction
    // out of 65536.
    int speedFill = ((speedFraction * 268435) >> 14);
    // A negative fraction comes from a speed under 1000. After this clamp and the increment,
    // speedFill lies in 1..65536, and a value of 1 still gives a zero-width fill below.
    if (speedFill < 0) {
        speedFill = 0;
    }
    ++speedFill;
    // barHeight is reused as the height of every HUD box below.
    int barHeight = (SnowboardScreen.getSpriteHeightOf(this.screen, 36) + 2);
    // The bar is seven digit cells wide (the width of sprite 36 plus 2, the same cell used for
    // digitWidth below) plus 2 border pixels. With a 5 px sprite that is 7 * 7 + 2 = 51.
    int barWidth = ((SnowboardScreen.getSpriteWidthOf(this.screen, 36) + 2) * 7 + 2);
    // Scales the 1..65536 fill onto the barWidth - 2 interior pixels. For example, speed 3000
    // gives speedFraction 2000 and speedFill 32767 + 1 = 32768, and with a 49 px interior 49 *
    // 32768 >> 16 = 24 px.
    int fillWidth = ((barWidth - 2) * speedFill) >> 16;
    int barX = 4;
    // Top edge of both the speed bar and the top-right box. Branches that draw digits move it down
    // one pixel first.
    int boxY = 5;
    g.setColor(0x6E737D);
    // The grey covers the interior to the right of the fill.
    g.fillRect(barX + fillWidth + 1, boxY + 1, barWidth - fillWidth - 2, barHeight - 2);
    int fillPos = barX + 1;
    // The gradient spans 0xCE00 over the interior rows: colorVal falls from 0xFFFF to about
    // 0x31FF, and red from 255 to about 49. Sprite 36 must be at least 1 px tall; a barHeight of 2
    // would divide by zero here.
    int colorStep = 0xCE00 / (barHeight - 2);
    int colorVal = 0xFFFF;

    for(int i = 1; i < barHeight - 1; ++i) {
      // Red falls with colorVal from 255, while green and blue are fixed fractions of it (83 and
      // 50 out of 65536). The first row is therefore 255, 82, 49, and each row below it is darker.
      g.setColor(colorVal >> 8, 83 * colorVal >> 16, 50 * colorVal >> 16);
      g.fillRect(fillPos, boxY + i, fillWidth, 1);
      colorVal -= colorStep;
    }

    int value;
    // overspeed part of the gauge
    if (SnowboardScreen.getSpeed(this.screen) > SnowboardScreen.getSpeedCap(this.screen)) {
      value = SnowboardScreen.getSpeed(this.screen) - SnowboardScreen.getSpeedCap(this.screen);
      if (value > SnowboardScreen.getSpeedCap(this.screen)) {
        value = SnowboardScreen.getSpeedCap(this.screen);
      }

      // 536870 / 16384 is about 32.768. An excess of 2000 maps to 65535 + 1 = 65536 and fills the
      // whole interior, while an excess of 1000 gives 32767 + 1, about half.
      value = ((value * 536870) >> 14) + 1;
      int overWidth = ((barWidth - 2) * value) >> 16;
      // colorVal restarts at the top, so the overspeed rows darken in the same steps as the speed
      // fill.
      colorVal = 0xFFFF;
      int overX = barX + 1;

      for(int row = 1; row < barHeight - 1; ++row) {
        // Here green is the full channel and red is a fraction, so the first overspeed row is 99,
        // 255, 49.
        g.setColor(100 * colorVal >> 16, colorVal >> 8, 50 * colorVal >> 16);
        g.fillRect(overX, boxY + row, overWidth, 1);
        colorVal -= colorStep;
      }
    }

    // Black 1 px outline, drawn after both fills so it stays on top. The colour 0 set here is
    // still current when the solid boxes of modes 3 and 4, the combo outline and the points box
    // are filled below.
    g.setColor(0);
    g.fillRect(barX, boxY, barWidth, 1);
    g.fillRect(barX, boxY + barHeight - 1, barWidth, 1);
    g.fillRect(barX, boxY + 1, 1, barHeight - 2);
    g.fillRect(barX + barWidth - 1, boxY + 1, 1, barHeight - 2);
    value = 4;
    int tickGap = 4;
    // Ticks are full-height black lines at fixed x positions that do not scale with barWidth.
    // tickX starts at 4 + 5 = 9 and then grows by 6, 8 and 10, so the four ticks sit at x 9, 15,
    // 23 and 33.
    int tickX = value + (barX + 1);

    for(int i = 1; i < 5; ++i) {
      g.fillRect(tickX, boxY + 1, 1, barHeight - 2);
      tickX += (tickGap + (i << 1));
    }

    // In tutorial mode, scoreAccum grows by the frame delta on every call. The chain below moves
    // on at most one step per call, and each step waits for its own condition: run time, a grab or
    // rotation state, grind time, a flip or spin stage, or a combo count.
    if (SnowboardScreen.getGameMode(this.screen) == 1) {
    	SnowboardScreen.addScoreAccum(this.screen, SnowboardScreen.getFrameDelta(this.screen));
      if (SnowboardScreen.getTutorialStep(this.screen) == 0 && SnowboardScreen.getRunTime(this.screen) >= 4000) {
        this.screen.nextTutorialStep();
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 1 && SnowboardScreen.getTutorialGrabState(this.screen) == 2 && SnowboardScreen.getScoreAccum(this.screen) >= 2000) {
        this.screen.nextTutorialStep();
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 2 && SnowboardScreen.getScoreAccum(this.screen) >= 2000) {
        this.screen.nextTutorialStep();
        // Besides advancing, this step sets points to the value returned by
        // setTrickScore(this.screen, 0).
        SnowboardScreen.setPoints(this.screen, SnowboardScreen.setTrickScore(this.screen, 0));
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 3 && SnowboardScreen.getTutorialRotationState(this.screen) == 2 && SnowboardScreen.getScoreAccum(this.screen) >= 2000) {
        this.screen.nextTutorialStep();
        // Leaving step 3 also puts distance at the fixed value 176160768.
        SnowboardScreen.setDistance(this.screen, 176160768);
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 4 && SnowboardScreen.getScoreAccum(this.screen) >= 2000) {
        this.screen.nextTutorialStep();
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 5 && SnowboardScreen.getGrindTime(this.screen) >= 3000) {
        this.screen.nextTutorialStep();
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 6 && SnowboardScreen.getScoreAccum(this.screen) >= 2000) {
        this.screen.nextTutorialStep();
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 7 && SnowboardScreen.getFlipStage(this.screen) == 4 && SnowboardScreen.getScoreAccum(this.screen) >= 1000) {
        this.screen.nextTutorialStep();
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 8 && SnowboardScreen.getScoreAccum(this.screen) >= 2000) {
        this.screen.nextTutorialStep();
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 9 && SnowboardScreen.getSpinStage(this.screen) == 4) {
        this.screen.nextTutorialStep();
        // Leaving step 9 adds 16384 combo points, a quarter of the 65536 cap applied below. In
        // tutorial mode the combo bar shows only from step 10 on.
        SnowboardScreen.addComboPoints(this.screen, 16384);
      } else if (SnowboardScreen.getTutorialStep(this.screen) == 10 && SnowboardScreen.getLastComboCount(this.screen) >= 2) {
        this.screen.nextTutorialStep();
      }
    }

    int boxX;
    int intpart;
    // Top-right box. In every branch boxX puts the right edge at x 124, and intpart holds that
    // edge, which the digit calls take as their x.
    if (SnowboardScreen.getGameMode(this.screen) == 3 || SnowboardScreen.getGameMode(this.screen) == 4) {
    	boxX = 124 - barWidth;
      g.fillRect(boxX, boxY, barWidth, barHeight);
      intpart = boxX + barWidth;
      boxY++;
      if (SnowboardScreen.getGameMode(this.screen) == 4) {
        // In flag mode the flag count is drawn in three digits. Throughout this method the first
        // two drawDigits arguments are paired as a power of ten and its digit count: 100/3, 10/2,
        // 1000/4, 10000/5 and 100000/6.
        this.screen.drawDigits(100, 3, SnowboardScreen.getFlagsCollected(this.screen), intpart, boxY, g);
      } else if (SnowboardScreen.getGameMode(this.screen) == 3) {
        int digitWidth = SnowboardScreen.getSpriteWidthOf(this.screen, 36) + 2;
        int seconds;
        if (SnowboardScreen.isStageComplete(this.screen)) {
          // Run time is in ms and includes the 4000 ms countdown, which is not counted: a run
          // time of 129000 gives 125 s. The completed-stage value is not clamped at zero.
          seconds = (SnowboardScreen.getFinishTime(this.screen) - 4000) / 1000;
        } else {
          seconds = (SnowboardScreen.getRunTime(this.screen) - 4000) / 1000;
          if (seconds < 0) {
            seconds = 0;
          }
        }

        // Splits the whole seconds into minutes and remaining seconds, so 125 s gives minutes 2
        // and seconds 5.
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        this.screen.drawDigits(10, 2, seconds, intpart, boxY, g);
        // Minutes are drawn three digit cells left of the seconds, which leaves one cell between
        // the two-digit groups, and sprite frame 46 is drawn at that same x.
        this.screen.drawDigits(10, 2, minutes, intpart - digitWidth * 3, boxY, g);
        SnowboardScreen.getSpriteSet(this.screen).drawClippedFrame(g, 46, intpart - digitWidth * 3, boxY);
      }

    } else if (SnowboardScreen.getComboPoints(this.screen) > 0 && (SnowboardScreen.getGameMode(this.screen) == 1 && SnowboardScreen.getTutorialStep(this.screen) >= 10 || SnowboardScreen.getGameMode(this.screen) != 1)) {
    	// The combo bar takes the place of the points box while combo points are positive, outside
    	// tutorial mode or from tutorial step 10 on. Only its outline is drawn here; the grey and
    	// the gradient are filled inside it below.
    	boxX = 124 - barWidth;
      g.fillRect(boxX, boxY, barWidth, 1);
      g.fillRect(boxX, boxY + barHeight - 1, barWidth, 1);
      g.fillRect(boxX, boxY + 1, 1, barHeight - 2);
      g.fillRect(boxX + barWidth - 1, boxY + 1, 1, barHeight - 2);
      // The cap is written back to the screen, so this drawing step also limits the stored combo
      // points to 65536.
      if (SnowboardScreen.getComboPoints(this.screen) > 65536) {
        SnowboardScreen.setComboPoints(this.screen, 65536);
      }

      intpart = SnowboardScreen.getComboPoints(this.screen) + 1;
      // Uses the same 1..65536 scaling as the speed fill: the + 1 makes 65536 fill the whole
      // interior, and 32768 gives half of it, for example 24 of 49 px.
      fillPos = ((barWidth - 2) * intpart) >> 16;
      g.setColor(0x6E737D);
      // emptyEnd - boxX equals barWidth - fillPos - 2, the grey part on the left. After the
      // increment, the gradient starts there and ends against the right border.
      int emptyEnd = boxX + barWidth - fillPos - 2;
      g.fillRect(boxX + 1, boxY + 1, emptyEnd - boxX, barHeight - 2);
      ++emptyEnd;
      // The low byte of the run time drives the green channel, so the combo bar shimmers as the
      // run time advances.
      int green = SnowboardScreen.getRunTime(this.screen) & 255;
      colorVal = 0xFFFF;

      // combo bar fills from the right edge
      for(int i = 1; i < barHeight - 1; ++i) {
        // Red falls with colorVal as in the speed gauge, and blue stays at 50/65536 of it.
        g.setColor(colorVal >> 8, green * colorVal >> 16, 50 * colorVal >> 16);
        g.fillRect(emptyEnd, boxY + i, fillPos, 1);
        colorVal -= colorStep;
      }

      ++boxY;
    } else if (SnowboardScreen.getGameMode(this.screen) == 1 && SnowboardScreen.getTutorialStep(this.screen) >= 3 || SnowboardScreen.getGameMode(this.screen) == 2 || SnowboardScreen.getGameMode(this.screen) == 5) {
      // airborneCount stops growing once it reaches 2000, though its last addition can carry it
      // past 2000.
      if (SnowboardScreen.getTutorialStep(this.screen) >= 3 && SnowboardScreen.getAirborneCount(this.screen) < 2000) {
        // lastFrameDelta is set in update() every tick, so the value read here is this tick's
        // frame time, counted even while a text overlay holds frameDelta at 0.
        SnowboardScreen.addAirborneCount(this.screen, SnowboardScreen.getLastFrameDelta(this.screen));
      }

      boxX = 124 - barWidth;
      // blinks while the counter is below 2000
      intpart = (SnowboardScreen.getAirborneCount(this.screen) >> 2) & 1;
      // At 2000 or more the blink bit is forced to 0, which means visible.
      if (SnowboardScreen.getAirborneCount(this.screen) >= 2000) {
        intpart = 0;
      }

      if (intpart == 0) {
        g.fillRect(boxX, boxY, barWidth, barHeight);
      }

      fillPos = boxX + barWidth;
      ++boxY;
      if (intpart == 0) {
        // The >> 8 drops the low 8 bits. Scores are kept scaled by 256, as the >> 8 on every
        // displayed score and the multiplier tests against 256 show, and six digits hold up to
        // 999999.
        this.screen.drawDigits(100000, 6, SnowboardScreen.getPoints(this.screen) >> 8, fillPos, boxY, g);
      }
    }

    // While no trick is pending and the stage is running, combo points drain by 13 per unit of
    // frame delta, so a full 65536 lasts about 65536 / 13 ≈ 5041 units. When they reach zero or
    // less, commitRunOf is called.
    if (SnowboardScreen.getPendingTrickType(this.screen) == 0 && !SnowboardScreen.isStageComplete(this.screen)) {
      SnowboardScreen.subComboPoints(this.screen, SnowboardScreen.getFrameDelta(this.screen) * 13);
      if (SnowboardScreen.getComboPoints(this.screen) <= 0) {
        SnowboardScreen.commitRunOf(this.screen);
      }
    }

    // This runs on every call: playTuplaus is called on each frame while the run score is 2500 or
    // more, and stopIfTuplaus on every other frame.
    if (SnowboardScreen.getRunScoreOf(this.screen) >> 8 >= 2500) {
      SoundManager.playTuplaus();
    } else {
      SoundManager.stopIfTuplaus();
    }

    int num;
    // Run-score box under the top boxes. It is skipped in modes 3 and 4 and before tutorial step
    // 3, and shows only while a trick score or a streak is live.
    if (SnowboardScreen.getGameMode(this.screen) != 3 && SnowboardScreen.getGameMode(this.screen) != 4 && (SnowboardScreen.getGameMode(this.screen) == 1 && SnowboardScreen.getTutorialStep(this.screen) >= 3 || SnowboardScreen.getGameMode(this.screen) != 1) && (SnowboardScreen.getTrickScore(this.screen) > 0 || SnowboardScreen.getStreakTime(this.screen) > 0)) {
      // During a streak the box shows the last finished run score; otherwise it shows the score
      // still being built.
      if (SnowboardScreen.getStreakTime(this.screen) > 0) {
        num = SnowboardScreen.getLastRunScore(this.screen) >> 8;
      } else {
        num = SnowboardScreen.getRunScoreOf(this.screen) >> 8;
      }

      // Four digits are used up to 9999 and five from 10000, and the box width follows the digit
      // count.
      if (num < 10000) {
        value = 4;
      } else {
        value = 5;
      }

      // The width is the digit count in cells plus 2, with the same cell width as the bars. With 5
      // px digits, four cells give 30 px and five give 37.
      fillPos = (SnowboardScreen.getSpriteWidthOf(this.screen, 36) + 2) * value + 2;
      boxX = 124 - fillPos;
      // The box sits directly under the top boxes, which span y 5 to barHeight + 4.
      intpart = barHeight + 5;
      if (SnowboardScreen.getStreakTime(this.screen) > 0 && SnowboardScreen.getCrashTimer(this.screen) == -1) {
        // This gives a pulsing grey: every channel gets the same level, driven by the low byte of
        // the run time through the sine table.
        colorVal = SnowboardScreen.getSinTable(this.screen)[SnowboardScreen.getRunTime(this.screen) & 255] >> 2;
        colorVal += 129;
        g.setColor((colorVal << 16) | (colorVal << 8) | colorVal);
      } else {
        g.setColor(0);
      }

      // The box height matches the top boxes, and the digits are drawn 1 px down inside it.
      g.fillRect(boxX, intpart, fillPos, barHeight);
      int digitsRight = boxX + fillPos;
      if (num < 10000) {
        this.screen.drawDigits(1000, 4, num, digitsRight, intpart + 1, g);
      } else {
        this.screen.drawDigits(10000, 5, num, digitsRight, intpart + 1, g);
      }

      // strike-through line
      if (SnowboardScreen.getCrashTimer(this.screen) != -1) {
        // While crashTimer is not -1, a red line crosses the middle of the box, one pixel in from
        // each side.
        g.setColor(16711680);
        g.fillRect(digitsRight - fillPos + 1, intpart + (barHeight >> 1), fillPos - 2, 1);
      }
    }

    // streakTime is reduced on every call and can go below zero; every test above only asks
    // whether it is above 0.
    SnowboardScreen.subStreakTime(this.screen, SnowboardScreen.getFrameDelta(this.screen));
    int trickScore = SnowboardScreen.getRunScoreOf(this.screen);
    // The threshold grows by 1000 per bonus already counted, so with 2 counted the next comes at a
    // run score of 3000. Setting trickBonusTimer to 0 starts its 1500 display timer.
    if (trickScore >> 8 >= (SnowboardScreen.getTrickBonusCount(this.screen) + 1) * 1000) {
      // nextTrickBonus is called at most once per frame, however far the run score has passed the
      // threshold.
      SnowboardScreen.nextTrickBonus(this.screen);
      SnowboardScreen.setTrickBonusTimer(this.screen, 0);
    }

    // The four bonus timers below follow one pattern: -1 means idle, a value from 0 counts up by
    // the frame delta, and reaching 1500 sets it back to -1. The trick bonus timer set to 0 above
    // already gains this frame's delta.
    if (SnowboardScreen.getTrickBonusTimer(this.screen) >= 0) {
      SnowboardScreen.addTrickBonusTimer(this.screen, SnowboardScreen.getFrameDelta(this.screen));
      if (SnowboardScreen.getTrickBonusTimer(this.screen) >= 1500) {
        SnowboardScreen.setTrickBonusTimer(this.screen, -1);
      }
    }

    if (SnowboardScreen.getRailBonusTimer(this.screen) >= 0) {
      SnowboardScreen.addRailBonusTimer(this.screen, SnowboardScreen.getFrameDelta(this.screen));
      if (SnowboardScreen.getRailBonusTimer(this.screen) >= 1500) {
        SnowboardScreen.setRailBonusTimer(this.screen, -1);
      }
    }

    if (SnowboardScreen.getTapBonusTimer(this.screen) >= 0) {
      SnowboardScreen.addTapBonusTimer(this.screen, SnowboardScreen.getFrameDelta(this.screen));
      if (SnowboardScreen.getTapBonusTimer(this.screen) >= 1500) {
        SnowboardScreen.setTapBonusTimer(this.screen, -1);
      }
    }

    if (SnowboardScreen.getBoxBonusTimer(this.screen) >= 0) {
      SnowboardScreen.addBoxBonusTimer(this.screen, SnowboardScreen.getFrameDelta(this.screen));
      if (SnowboardScreen.getBoxBonusTimer(this.screen) >= 1500) {
        SnowboardScreen.setBoxBonusTimer(this.screen, -1);
      }
    }

    // Arming happens only from -1. Past 1500 the timers stay there until resetTrickState sets them
    // back to -1, so each message can show once per combo.
    if (SnowboardScreen.getComboCount(this.screen) >= 10 && SnowboardScreen.getBonusPopupTimer(this.screen) == -1) {
      SnowboardScreen.setBonusPopupTimer(this.screen, 0);
    }

    if (SnowboardScreen.getComboCount(this.screen) >= 20 && SnowboardScreen.getBigComboPopupTimer(this.screen) == -1) {
      SnowboardScreen.setBigComboPopupTimer(this.screen, 0);
    }

    // && binds tighter than ||, so the listed timers only produce a message while crashTimer is
    // -1. A running bonus timer produces one even during a crash. Modes 3 and 4 never show
    // messages.
    if (SnowboardScreen.getGameMode(this.screen) != 3 && SnowboardScreen.getGameMode(this.screen) != 4 && ((SnowboardScreen.getTrickBonusTimer(this.screen) >= 0 || SnowboardScreen.getPressTime(this.screen) >= 250 || SnowboardScreen.getInputDelay(this.screen) > 0 || SnowboardScreen.getStreakTime(this.screen) > 0 && SnowboardScreen.getLastComboCount(this.screen) > 1 || SnowboardScreen.getTrickTimer(this.screen) >= 0 || SnowboardScreen.getRailBonusTimer(this.screen) >= 0 || SnowboardScreen.getBonusPopupTimer(this.screen) >= 0 && SnowboardScreen.getBonusPopupTimer(this.screen) < 1501 || SnowboardScreen.getTapBonusTimer(this.screen) >= 0 || SnowboardScreen.getBoxBonusTimer(this.screen) >= 0 || SnowboardScreen.getBigComboPopupTimer(this.screen) >= 0 && SnowboardScreen.getBigComboPopupTimer(this.screen) < 1501) && SnowboardScreen.getCrashTimer(this.screen) == -1 || SnowboardScreen.getBonusTimer(this.screen) >= 0)) {
      String message = null;
      boolean highlight = false;
      // This is a priority chain, so only the first match is shown. The order is box, tap, big
      // combo, combo popup, rail (count 2, then count 1), trick bonus, trick timer, bonus timer,
      // streak, and last the current or previous trick.
      if (SnowboardScreen.getBoxBonusTimer(this.screen) >= 0) {
        highlight = true;
        message = GameMIDlet.getMenuString(72);
      } else if (SnowboardScreen.getTapBonusTimer(this.screen) >= 0) {
        highlight = true;
        message = GameMIDlet.getMenuString(73);
      } else if (SnowboardScreen.getBigComboPopupTimer(this.screen) >= 0 && SnowboardScreen.getBigComboPopupTimer(this.screen) < 1501) {
        highlight = true;
        // This timer, and bonusPopupTimer below, advances only on frames where its message wins
        // the priority chain. A higher-priority message delays it rather than using up its 1500.
        SnowboardScreen.addBigComboPopupTimer(this.screen, SnowboardScreen.getFrameDelta(this.screen));
        message = GameMIDlet.getMenuString(71);
      } else if (SnowboardScreen.getBonusPopupTimer(this.screen) >= 0 && SnowboardScreen.getBonusPopupTimer(this.screen) < 1501) {
        highlight = true;
        SnowboardScreen.addBonusPopupTimer(this.screen, SnowboardScreen.getFrameDelta(this.screen));
        message = GameMIDlet.getMenuString(68);
      } else if (SnowboardScreen.getRailBonusTimer(this.screen) >= 0 && SnowboardScreen.getRailCount(this.screen) == 2) {
        highlight = true;
        message = GameMIDlet.getMenuString(70);
      } else if (SnowboardScreen.getRailBonusTimer(this.screen) >= 0 && SnowboardScreen.getRailCount(this.screen) == 1) {
        highlight = true;
        message = GameMIDlet.getMenuString(69);
      } else if (SnowboardScreen.getTrickBonusTimer(this.screen) >= 0) {
        highlight = true;
        // Trick bonus counts 1 to 4 each have a message. Any other count leaves message null, and
        // nothing is drawn.
        if (SnowboardScreen.getTrickBonusCount(this.screen) == 1) {
          message = GameMIDlet.getMenuString(60);
        } else if (SnowboardScreen.getTrickBonusCount(this.screen) == 2) {
          message = GameMIDlet.getMenuString(56);
        } else if (SnowboardScreen.getTrickBonusCount(this.screen) == 3) {
          message = GameMIDlet.getMenuString(67);
        } else if (SnowboardScreen.getTrickBonusCount(this.screen) == 4) {
          message = GameMIDlet.getMenuString(66);
        }
      } else if (SnowboardScreen.getTrickTimer(this.screen) >= 0) {
        // The trick timer and bonus timer messages leave highlight false, so they are drawn in
        // black.
        message = GameMIDlet.getMenuString(53);
      } else if (SnowboardScreen.getBonusTimer(this.screen) >= 0) {
        message = GameMIDlet.getMenuString(86);
      } else if (SnowboardScreen.getStreakTime(this.screen) > 0 && SnowboardScreen.getLastComboCount(this.screen) > 1) {
        // The streak message appends the last combo count, so a count of 3 gives string 6 followed
        // by 3.
        message = GameMIDlet.getMenuString(6) + SnowboardScreen.getLastComboCount(this.screen);
      } else {
        // Fallback that describes a trick. A pending trick uses the live pressTime; otherwise the
        // previous trick and its last press time are used.
        value = SnowboardScreen.getPrevTrickType(this.screen);
        intpart = SnowboardScreen.getLastPressTime(this.screen);
        if (SnowboardScreen.getPendingTrickType(this.screen) != 0) {
          value = SnowboardScreen.getPendingTrickType(this.screen);
          intpart = SnowboardScreen.getPressTime(this.screen);
        }

        if (value == 4) {
          // Press time beyond 250 maps to degrees at 360 per 1000. For example, 750 gives 180° and
          // 1250 gives 360°, while a press of 100 gives -54°.
          fillPos = (intpart - 250) * 360 / 1000;
          message = GameMIDlet.getMenuString(1) + " " + fillPos + "°";
        } else if (value == 5) {
          fillPos = (intpart - 250) * 360 / 1000;
          message = GameMIDlet.getMenuString(2) + " " + fillPos + "°";
        } else if (value == 1) {
          // Types 1 to 3 show fixed names; any other type leaves message null.
          message = GameMIDlet.getMenuString(3);
        } else if (value == 2) {
          message = GameMIDlet.getMenuString(4);
        } else if (value == 3) {
          message = GameMIDlet.getMenuString(5);
        }
      }

      if (highlight) {
        // Highlighted messages are full red, with green taken from the low byte of the run time.
        g.setColor(255, SnowboardScreen.getRunTime(this.screen) & 255, 50);
      } else {
        g.setColor(0);
      }

      if (message != null) {
        Font font = g.getFont();
        char[] chars = message.toCharArray();
        // wrap onto a second line at the last space that fits
        if(font.charsWidth(chars, 0, chars.length) > 85)
        {
        	int breakIndex;
        	// This finds the longest prefix that fits in 85 px, then breaks at the last space at
        	// or before that length, and the space stays on the first line. With no space,
        	// breakIndex is -1 and the whole message goes on the second line. If not even two
        	// characters fit, breakIndex stays 1.
        	for (breakIndex = 1, num = chars.length; num > 1; num--) {
	            if (font.charsWidth(chars, 0, num) <= 85) {
	              breakIndex = message.lastIndexOf(' ', num);
	              break;
	            }
	          }
        	
        	// The first line runs up to and including breakIndex, so it keeps the space. The
        	// second line starts just after it, one pixel lower than the font height below the
        	// first.
        	g.drawString(message.substring(0,breakIndex + 1), 4, 15, Graphics.LEFT | Graphics.TOP);
        	g.drawString(message.substring(breakIndex + 1), 4, 15 + font.getHeight() + 1, Graphics.LEFT | Graphics.TOP);
        }
        else
        	g.drawString(message, 4, 15, Graphics.LEFT | Graphics.TOP);
      }

      // inputDelay counts down only on calls that enter this message block.
      SnowboardScreen.subInputDelay(this.screen, SnowboardScreen.getFrameDelta(this.screen));
    }

    // While grinding, a 50 x 6 gauge is drawn, centred across the 128 px width at y 46.
    if (SnowboardScreen.isGrinding(this.screen)) {
      // Past 35000 in either direction, the gauge body pulses with full red and equal green and
      // blue levels taken from the sine table; otherwise it is a fixed light grey.
      if (this.screen.abs(SnowboardScreen.getGrindOffset(this.screen)) > 35000) {
        colorVal = SnowboardScreen.getSinTable(this.screen)[SnowboardScreen.getRunTime(this.screen) & 255] >> 2;
        colorVal += 129;
        g.setColor(0xFF0000 | colorVal << 8 | colorVal);
      } else {
        g.setColor(13882323);
      }

      int gaugeWidth = 50;
      int gaugeHeight = 6;
      // Operator precedence makes this (128 - 50) >> 1 = 39, which centres the 50 px gauge.
      intpart = 128 - gaugeWidth >> 1;
      fillPos = 46;
      g.fillRect(intpart + 1, fillPos + 1, gaugeWidth - 2, gaugeHeight - 2);
      g.setColor(0);
      g.fillRect(intpart, fillPos, 1, gaugeHeight);
      g.fillRect(intpart + gaugeWidth - 1, fillPos, 1, gaugeHeight);
      g.fillRect(intpart + 1, fillPos, gaugeWidth - 2, 1);
      g.fillRect(intpart + 1, fillPos + gaugeHeight - 1, gaugeWidth - 2, 1);
      // The grind offset is scaled by 42 / 65536, so ±65536 gives ±42.
      boxX = ((SnowboardScreen.getGrindOffset(this.screen) * (gaugeWidth - 6 - 2)) >> 16);
      // Offset 0 puts the marker at 64, +65536 puts it at 43 and -65536 at 85. The marker moves
      // opposite to the offset's sign and stays inside the gauge (39..88).
      boxX = 128 - boxX >> 1;
      g.setColor(16732940);

      // triangular marker
      int halfWidth = 3;
      // Draws four rows, y 47 to 50, with half widths 3, 2, 1 and 0, so the rows are 7, 5, 3 and 1
      // px wide and centred on boxX: a triangle pointing down.
      for(int row = fillPos + 1; row < fillPos + 5; ++row) {
        g.fillRect(boxX - halfWidth, row, (halfWidth << 1) + 1, 1);
        --halfWidth;
      }
    }

    // countdown sprites
    if (SnowboardScreen.getStartTimer(this.screen) >= 0) {
      // startTimer picks the frame. 3000 to 3999 draws frame 66, 2000 to 2999 frame 63, 1000 to
      // 1999 frame 64 and 0 to 999 frame 65, and 4000 or more draws nothing.
      intpart = 66;
      if (SnowboardScreen.getStartTimer(this.screen) < 1000) {
        --intpart;
        // Each sprite is centred in a 128 x 112 area and raised by (band top - startTimer) >> 6
        // px, which * 128 >> 7 leaves unchanged. For example, startTimer 500 raises frame 65 by
        // 500 >> 6 = 7 px, and the lift grows to 15 px at the bottom of the band.
        SnowboardScreen.getSpriteSet(this.screen).drawClippedFrame(g, intpart, 128 - SnowboardScreen.getSpriteWidthOf(this.screen, intpart) >> 1, (112 - SnowboardScreen.getSpriteHeightOf(this.screen, intpart) >> 1) - ((1000 - SnowboardScreen.getStartTimer(this.screen) >> 6) * 128 >> 7));
      } else if (SnowboardScreen.getStartTimer(this.screen) < 2000) {
        intpart -= 2;
        SnowboardScreen.getSpriteSet(this.screen).drawClippedFrame(g, intpart, 128 - SnowboardScreen.getSpriteWidthOf(this.screen, intpart) >> 1, (112 - SnowboardScreen.getSpriteHeightOf(this.screen, intpart) >> 1) - ((2000 - SnowboardScreen.getStartTimer(this.screen) >> 6) * 128 >> 7));
      } else if (SnowboardScreen.getStartTimer(this.screen) < 3000) {
        intpart -= 3;
        SnowboardScreen.getSpriteSet(this.screen).drawClippedFrame(g, intpart, 128 - SnowboardScreen.getSpriteWidthOf(this.screen, intpart) >> 1, (112 - SnowboardScreen.getSpriteHeightOf(this.screen, intpart) >> 1) - ((3000 - SnowboardScreen.getStartTimer(this.screen) >> 6) * 128 >> 7));
      } else if (SnowboardScreen.getStartTimer(this.screen) < 4000) {
        SnowboardScreen.getSpriteSet(this.screen).drawClippedFrame(g, intpart, 128 - SnowboardScreen.getSpriteWidthOf(this.screen, intpart) >> 1, (112 - SnowboardScreen.getSpriteHeightOf(this.screen, intpart) >> 1) - ((4000 - SnowboardScreen.getStartTimer(this.screen) >> 6) * 128 >> 7));
      }
    }

    if (!SnowboardScreen.isStageComplete(this.screen)) {
      // In the time trial, checkpoint i can fire only when the checkpoint index equals i and
      // distance has passed i + 1 multiples of 97124352. Index 2, for example, waits for more than
      // 291373056.
      if (SnowboardScreen.getGameMode(this.screen) == 3) {
        for(int i = 0; i < 8; ++i) {
          if (SnowboardScreen.getCheckpointIndex(this.screen) == i && SnowboardScreen.getDistance(this.screen) > 97124352 * (i + 1) && SnowboardScreen.getCheckpointIndex(this.screen) < 8) {
            // The delta for the passed checkpoint comes from nextRecordDelta and is stored for the
            // display below.
            SnowboardScreen.setCheckpointDelta(this.screen, SnowboardScreen.nextRecordDelta(this.screen));
          }
        }
      }

      // The delta shows only while checkpointTimer is running, a best time is stored and distance
      // is below 754974720.
      if (SnowboardScreen.getCheckpointTimer(this.screen) >= 0 && SnowboardScreen.getBestTime(this.screen) != 0 && SnowboardScreen.getDistance(this.screen) < 754974720) {
        SnowboardScreen.addCheckpointTimer(this.screen, SnowboardScreen.getFrameDelta(this.screen));
        // This timer resets only once it is past 1500, and the text is still drawn on the frame it
        // resets.
        if (SnowboardScreen.getCheckpointTimer(this.screen) > 1500) {
          SnowboardScreen.setCheckpointTimer(this.screen, -1);
        }

        String deltaText;
        // A negative delta is printed with a minus sign and the formatted absolute value; a zero
        // or positive delta gets a plus sign and red.
        if (SnowboardScreen.getCheckpointDelta(this.screen) < 0) {
          deltaText = "- " + this.screen.formatTime(-SnowboardScreen.getCheckpointDelta(this.screen));
          g.setColor(107333);
        } else {
          deltaText = "+ " + this.screen.formatTime(SnowboardScreen.getCheckpointDelta(this.screen));
          g.setColor(16711680);
        }

        // Centred across the 128 px width at y 110. In MIDP, anchor 0 is treated as top left.
        g.drawString(deltaText, 128 - g.getFont().stringWidth(deltaText) >> 1, 110, 0);
      }
    }

    if (SnowboardScreen.isTextReady(this.screen)) {
      // textTimer pauses while isOverlayActive is true, but the text building below does not
      // depend on it.
      if (!SnowboardScreen.isOverlayActive(this.screen)) {
    	  SnowboardScreen.addTextTimer(this.screen, SnowboardScreen.getFrameDelta(this.screen));
      }

      // While textReady holds, the overlay text is rebuilt with beginText and addText on every
      // call, unless menuRedraw is set or the stage is complete.
      if (!SnowboardScreen.isMenuRedraw(this.screen) && !SnowboardScreen.isStageComplete(this.screen)) {
        if (SnowboardScreen.getGameMode(this.screen) == 1) {
          this.screen.beginText(g, 100, 32);
          // Tutorial steps 0 and 1 use strings 51 and 52 and step 2 uses 54. From step 3 the index
          // is step + 52, so step 3 uses 55 and string 53 is never used here.
          if (SnowboardScreen.getTutorialStep(this.screen) < 2) {
            this.screen.addText(GameMIDlet.getMenuString(51 + SnowboardScreen.getTutorialStep(this.screen)), 0, false);
          } else if (SnowboardScreen.getTutorialStep(this.screen) == 2) {
            this.screen.addText(GameMIDlet.getMenuString(54), 0, false);
          } else {
            this.screen.addText(GameMIDlet.getMenuString(52 + SnowboardScreen.getTutorialStep(this.screen)), 0, false);
          }
        } else if (SnowboardScreen.getGameMode(this.screen) == 3) {
          this.screen.beginText(g, 100, 57);
          this.screen.addText(GameMIDlet.getMenuString(44), 16777215, false);
          this.screen.addText(GameMIDlet.getMenuString(47), 16777215, false);
          // The best-time lines appear only once a best time is stored, that is, when it is not
          // zero.
          if (SnowboardScreen.getBestTime(this.screen) != 0) {
            this.screen.addText(GameMIDlet.getMenuString(39), 16777215, false);
            this.screen.addText(this.screen.formatTime(SnowboardScreen.getBestTime(this.screen)), 16777215, false);
          }
        } else if (SnowboardScreen.getGameMode(this.screen) == 4) {
          this.screen.beginText(g, 100, 57);
          this.screen.addText(GameMIDlet.getMenuString(44), 16777215, false);
          this.screen.addText(GameMIDlet.getMenuString(45), 16777215, false);
          if (SnowboardScreen.getBestFlagCount(this.screen) != 0) {
            this.screen.addText(GameMIDlet.getMenuString(64), 16777215, false);
            this.screen.addText(SnowboardScreen.getBestFlagCount(this.screen) + " " + GameMIDlet.getMenuString(46), 16777215, false);
          }
        } else {
          String suffix;
          // Modes 5 and 2 start with a numbered heading, each followed by its suffix string: the
          // record count plus 1 in mode 5, the level id in mode 2.
          if (SnowboardScreen.getGameMode(this.screen) == 5) {
            suffix = GameMIDlet.getMenuString(89);
            // a leading underscore stands for a space
            if (suffix.indexOf("_") == 0) {
              suffix = " " + suffix.substring(1);
            }

            this.screen.beginText(g, 100, 27);
            this.screen.addText(GameMIDlet.getMenuString(41) + " " + (SnowboardScreen.getRecordCount(this.screen) + 1) + suffix, 16777215, true);
          } else if (SnowboardScreen.getGameMode(this.screen) == 2) {
            this.screen.beginText(g, 100, 57);
            suffix = GameMIDlet.getMenuString(90);
            if (suffix.indexOf("_") == 0) {
              suffix = " " + suffix.substring(1);
            }

            this.screen.addText(GameMIDlet.getMenuString(0) + " " + SnowboardScreen.getLevelId(this.screen) + suffix, 16777215, false);
            // Levels 1 to 10 each list a fixed range of strings, then a result line with that
            // level's score threshold and one entry of the unlocked achievements array. Any other
            // level id shows strings 65 and 85 instead.
            if (SnowboardScreen.getLevelId(this.screen) == 1) {
              this.screen.addLevelLines(21, 4);
              this.screen.addResultLine(2000, SnowboardScreen.getUnlockedAchievements(this.screen)[4]);
              this.screen.addText(GameMIDlet.getMenuString(87), 16777215, false);
            } else if (SnowboardScreen.getLevelId(this.screen) == 2) {
              this.screen.addLevelLines(25, 3);
              this.screen.addResultLine(4000, SnowboardScreen.getUnlockedAchievements(this.screen)[3]);
            } else if (SnowboardScreen.getLevelId(this.screen) == 3) {
              this.screen.addLevelLines(29, 3);
              this.screen.addResultLine(5000, SnowboardScreen.getUnlockedAchievements(this.screen)[3]);
            } else if (SnowboardScreen.getLevelId(this.screen) == 4) {
              this.screen.addLevelLines(33, 3);
              this.screen.addResultLine(6000, SnowboardScreen.getUnlockedAchievements(this.screen)[3]);
            } else if (SnowboardScreen.getLevelId(this.screen) == 5) {
              this.screen.addLevelLines(37, 2);
              this.screen.addResultLine(8000, SnowboardScreen.getUnlockedAchievements(this.screen)[2]);
            } else if (SnowboardScreen.getLevelId(this.screen) == 6) {
              this.screen.addLevelLines(74, 2);
              this.screen.addResultLine(9000, SnowboardScreen.getUnlockedAchievements(this.screen)[2]);
            } else if (SnowboardScreen.getLevelId(this.screen) == 7) {
              this.screen.addLevelLines(76, 2);
              this.screen.addResultLine(10000, SnowboardScreen.getUnlockedAchievements(this.screen)[2]);
            } else if (SnowboardScreen.getLevelId(this.screen) == 8) {
              this.screen.addLevelLines(78, 2);
              this.screen.addResultLine(12000, SnowboardScreen.getUnlockedAchievements(this.screen)[2]);
            } else if (SnowboardScreen.getLevelId(this.screen) == 9) {
              this.screen.addLevelLines(80, 2);
              this.screen.addResultLine(13000, SnowboardScreen.getUnlockedAchievements(this.screen)[2]);
            } else if (SnowboardScreen.getLevelId(this.screen) == 10) {
              this.screen.addLevelLines(82, 2);
              this.screen.addResultLine(15000, SnowboardScreen.getUnlockedAchievements(this.screen)[2]);
            } else {
              this.screen.addLevelLines(65, 1);
              this.screen.addText(GameMIDlet.getMenuString(85), 16777215, false);
            }
          }
        }
      }

      // On a first run outside the tutorial, a box with text is drawn at one of two sizes;
      // otherwise a button is drawn. The smaller 34/43 box is used in mode 2 with a pending hint,
      // no pending ending and a goal multiplier above 256, and in mode 5 before the stage is
      // complete.
      if (SnowboardScreen.isFirstRun(this.screen) && SnowboardScreen.getGameMode(this.screen) != 1) {
        if (SnowboardScreen.getGameMode(this.screen) == 2) {
          if (!SnowboardScreen.isEndingPending(this.screen) && SnowboardScreen.getGoalMultiplier(this.screen) > 256 && SnowboardScreen.isHintPending(this.screen)) {
            this.screen.drawBox(34, 116, 43, -1285263742, g);
            this.screen.drawText(g, 42);
          } else {
            this.screen.drawBox(25, 116, 73, -1285263742, g);
            this.screen.drawText(g, 33);
          }
        } else if (SnowboardScreen.getGameMode(this.screen) == 4 || SnowboardScreen.getGameMode(this.screen) == 3) {
          this.screen.drawBox(25, 116, 73, -1285263742, g);
          this.screen.drawText(g, 33);
        } else if (SnowboardScreen.getGameMode(this.screen) == 5) {
          if (SnowboardScreen.isStageComplete(this.screen)) {
            this.screen.drawBox(25, 116, 73, -1285263742, g);
            this.screen.drawText(g, 33);
          } else {
            this.screen.drawBox(34, 116, 43, -1285263742, g);
            this.screen.drawText(g, 42);
          }
        }
      } else {
        this.screen.drawButton(54, 116, 48, -637534209, g);
        this.screen.drawText(g, 62);
      }
    } else {
      // Clearing this while no text overlay is up lets its text be drawn again the next time one
      // opens.
      SnowboardScreen.setMenuRedraw(this.screen, false);
    }

    // End-of-run flow, entered only when no overlay is up and no ending is pending. A branch that
    // opens an overlay sets textReady, so this block is skipped until textReady is cleared, and
    // the flag that branch clears sends the next entry to a later branch.
    if (!SnowboardScreen.isEndingPending(this.screen) && !SnowboardScreen.isTextReady(this.screen)) {
      int bonusPoints;
      if (SnowboardScreen.getGameMode(this.screen) == 2) {
        if (SnowboardScreen.isHintPending(this.screen)) {
          SnowboardScreen.setTextReady(this.screen, true);
          SnowboardScreen.setHintPending(this.screen, false);
          this.screen.beginText(g, 100, 57);
          // The summary is in whole points, and each bonus line shows only the added part. With
          // 1000 points and a multiplier of 384, 1000 * 384 >> 8 = 1500, so the line reads +500.
          bonusPoints = SnowboardScreen.getPoints(this.screen) >> 8;
          this.screen.addText(GameMIDlet.getMenuString(15), 16777215, false);
          this.screen.addText(bonusPoints + GameMIDlet.getMenuString(28) + "\n", 16777215, false);
          // A goal multiplier above 256, which is 1.0 at this scale, adds the goal bonus line.
          if (SnowboardScreen.getGoalMultiplier(this.screen) > 256) {
            this.screen.addText(GameMIDlet.getMenuString(17), 16777215, false);
            this.screen.addText("+" + ((bonusPoints * SnowboardScreen.getGoalMultiplier(this.screen) >> 8) - bonusPoints) + GameMIDlet.getMenuString(28) + "\n", 16777215, false);
          }

          this.screen.addText(GameMIDlet.getMenuString(16), 16777215, false);
          // The score multiplier line is always shown and is computed the same way, so a
          // multiplier of 256 gives +0.
          this.screen.addText("+" + ((bonusPoints * this.screen.scoreMultiplier >> 8) - bonusPoints) + GameMIDlet.getMenuString(28) + "\n", 16777215, false);
          this.screen.addText(GameMIDlet.getMenuString(18), 16777215, false);
          // The level score is read at the current record count.
          this.screen.addText(SnowboardScreen.getLevelScores(this.screen)[SnowboardScreen.getRecordCount(this.screen)] + GameMIDlet.getMenuString(28), 16777215, false);
        } else if (SnowboardScreen.isNewRecord(this.screen)) {
          SnowboardScreen.setTextReady(this.screen, true);
          SnowboardScreen.setNewRecord(this.screen, false);
          this.screen.beginText(g, 100, 57);
          this.screen.addText(GameMIDlet.getMenuString(32) + "" + SnowboardScreen.getLevelScores(this.screen)[0] + GameMIDlet.getMenuString(28), 16777215, false);
        } else if (SnowboardScreen.isFirstRun(this.screen) && SnowboardScreen.getGoalMultiplier(this.screen) > 256 && SnowboardScreen.getLevelId(this.screen) == 10) {
          // Clearing firstRun means this case cannot repeat.
          SnowboardScreen.setFirstRun(this.screen, false);
          SnowboardScreen.setTextReady(this.screen, true);
          this.screen.beginText(g, 100, 32);
          this.screen.addText(GameMIDlet.getMenuString(84), 0, false);
        } else {
          // With the goal met and a level id under 11, the level id advances and the records are
          // saved before the run resets; otherwise only the reset happens.
          if (SnowboardScreen.getGoalMultiplier(this.screen) > 256 && SnowboardScreen.getLevelId(this.screen) < 11) {
            SnowboardScreen.nextLevelId(this.screen);
            this.screen.saveRecords("EAS_best");
          }

          this.screen.resetRun();
        }
      } else if (SnowboardScreen.getGameMode(this.screen) == 5) {
        // In mode 5 the record count rises on every entry, including the one that ends the game.
        SnowboardScreen.nextRecordCount(this.screen);
        int[] order;
        // The count grows on every call that reaches this point, so results appear once it reaches
        // the selected level. Setting resultShown then sends the next call to the game-ending
        // branch instead of showing them again.
        if (SnowboardScreen.getRecordCount(this.screen) >= SnowboardScreen.getSelectedLevel(this.screen) && !SnowboardScreen.isResultShown(this.screen)) {
          SnowboardScreen.setResultShown(this.screen, true);
          SnowboardScreen.setTextReady(this.screen, true);
          this.screen.beginText(g, 100, 57);
          this.screen.addText(GameMIDlet.getMenuString(42), 16777215, true);
          // order holds the labels 1..n for the n selected entries.
          order = new int[SnowboardScreen.getSelectedLevel(this.screen)];

          for(int slot = 0; slot < SnowboardScreen.getSelectedLevel(this.screen); ++slot) {
        	  order[slot] = slot + 1;
          }

          // sort scores descending, swapping the labels along with them
          for(int i = SnowboardScreen.getSelectedLevel(this.screen) - 1; i >= 0; --i) {
            // Example with scores 300, 500, 100: for i = 2 nothing moves, since neither is smaller
            // than 100. For i = 1, 300 < 500 swaps them, giving 500, 300, 100 with labels 2, 1, 3.
            // Each pass leaves the smallest of entries 0..i at i, and since j is always below i,
            // the XOR swap never swaps an entry with itself.
            for(int j = 0; j < i; ++j) {
              if (SnowboardScreen.getLevelScores(this.screen)[j] < SnowboardScreen.getLevelScores(this.screen)[i]) {
            	  SnowboardScreen.getLevelScores(this.screen)[j] ^= SnowboardScreen.getLevelScores(this.screen)[i];
            	  SnowboardScreen.getLevelScores(this.screen)[i] ^= SnowboardScreen.getLevelScores(this.screen)[j];
            	  SnowboardScreen.getLevelScores(this.screen)[j] ^= SnowboardScreen.getLevelScores(this.screen)[i];
                order[j] ^= order[i];
                order[i] ^= order[j];
                order[j] ^= order[i];
              }
            }
          }

          // Each line is the entry's original label, string 43, a dash and the score, highest
          // score first.
          for(int i = 0; i < SnowboardScreen.getSelectedLevel(this.screen); ++i) {
            this.screen.addText(order[i] + GameMIDlet.getMenuString(43) + " - " + SnowboardScreen.getLevelScores(this.screen)[i] + GameMIDlet.getMenuString(28), 16777215, false);
          }
        } else if (!SnowboardScreen.isResultShown(this.screen)) {
          // While fewer entries than the selected level are done, the run is reset for the next
          // one.
          this.screen.resetRun();
        } else {
          // Once the results have been shown, the next entry ends the game: state 8, step 0, music
          // stopped and the running flag cleared.
          SnowboardScreen.setGameState(this.screen, 8);
          SnowboardScreen.setStateStep(this.screen, 0);
          SoundManager.stopTrack();
          SnowboardScreen.setRunning(this.screen, false);
        }
      } else {
        // Every mode other than 2 and 5 ends the game here in the same way.
        SnowboardScreen.setGameState(this.screen, 8);
        SnowboardScreen.setStateStep(this.screen, 0);
        SoundManager.stopTrack();
        SnowboardScreen.setRunning(this.screen, false);
      }
    }

    // The respawn flag is cleared at the end of every call.
    if (SnowboardScreen.isRespawned(this.screen)) {
      SnowboardScreen.setRespawned(this.screen, false);
    }
	}

}
