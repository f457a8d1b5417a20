/*
 * Models one car: its position, speeds, fuel, armor, health and a small state machine, and draws
 * it from a per-type sprite strip plus overlay strips shared by all cars. update runs once per
 * tick. On even ticks (phase 0) it applies thrust and accelY and caps velX and vspeed. On every
 * tick it advances the current state, counting down duration or stateTimer. takeDamage, startHonk,
 * slow, impulse, slowBy, bump and bumpBy each set a state and its timer for update to consume.
 * draw adds a skid jitter and renders the car, retrying once at the vertically wrapped position
 * when the car is off screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Car {
    /**
     * Toggles 0,1 each update, so the physics step and most frame advances run every other tick.
     */
    private int phase;
    /**
     * Any nonzero value blocks thrust and acceleration and forces state 0 on physics ticks.
     */
    public int stall;
    private Level track;
    public int x;
    public int y;
    public int velX;
    public int thrust;
    /**
     * Forward speed; update keeps it at or below 0.
     */
    public int vspeed;
    /**
     * One-shot acceleration: added to vspeed on the next physics tick, then cleared.
     */
    public int accelY;
    /**
     * Index into the per-type tables in GameConstants, which have 8 rows.
     */
    public int type;
    public int fuel;
    public int armor;
    public int health;
    /**
     * Charges spent by startHonk.
     */
    public int upgrades = 3;
    /**
     * Counts down by one per update; while it is positive a honk (state 5) keeps running and
     * startHonk refuses.
     */
    public int stateTimer;
    /**
     * Spent one per boosting impulse.
     */
    public int ammo = 6;
    /**
     * Counts down by one per update and stops at 0.
     */
    public int cooldown = 0;
    public int state = 0;
    /**
     * Countdown for states 2, 3, 4 and 6; the state ends when it reaches 0.
     */
    public int duration;
    public boolean skidding = false;
    /**
     * Index into skidDx/skidDy; it wraps at 15, so the last table entry is never read.
     */
    public int skidFrame = 0;
    /**
     * Skid ticks left. The value -1 is never counted down, so the skid then lasts until stopSkid
     * runs.
     */
    private int skidCount = 0;
    private static final int[] skidDx = { 0, 0, 0, -1, -1, 1, -1, 1, 1, 1, -1, 0, 1, 1, 0, 1 };
    private static final int[] skidDy = { -1, -1, 1, 0, 0, 1, -1, 0, 0, -1, 0, 0, -1, -1, 1, 1 };
    /**
     * In state 6, true means random thrust every tick and no takeDamage when the state ends.
     */
    private boolean spunOut = false;
    public boolean boosting = false;
    /**
     * Pixel offset subtracted from the draw position; bump sets it to 3 and update steps it back
     * to 0.
     */
    private int wobble;
    private Image sprite;
    /**
     * Column in the sprite strip; frameCount+1, +2 and +3 select extra columns past the animation
     * frames.
     */
    private int frame = 0;
    private int frameCount;
    public int width;
    /**
     * Half the width; used as the horizontal center when placing overlays.
     */
    public int hitInset;
    public int height;
    private int specialWidth;
    private int specialHeight;
    /**
     * Overlay strips indexed by state (index 8 is used for the type 5 honk), loaded once by the
     * first car that needs each one.
     */
    private static Image[] sharedFrames = { null, null, null, null, null, null, null, null, null };
    /**
     * Column in the current overlay strip; it wraps at stateFrameCounts[state].
     */
    private int animStep = 0;

    /**
     * Places the car centered on tile (tileX, tileY) with 18-pixel tiles. Example: width 28 at
     * tileX 2 gives x = 36 - 5 = 31.
     */
    public Car(Level track, int carType, int tileX, int tileY) {
        this.type = carType;
        this.track = track;
        this.frameCount = GameConstants.carSpriteInfo[this.type][0];
        this.width = GameConstants.carSpriteInfo[this.type][1];
        this.height = GameConstants.carSpriteInfo[this.type][2];
        this.hitInset = this.width / 2;
        this.specialWidth = GameConstants.carSpriteInfo[this.type][3];
        this.specialHeight = GameConstants.carSpriteInfo[this.type][4];
        // Load failures are only logged, so sprite or overlays can stay null.
        try {
            this.sprite = Image.createImage("/chars/c" + this.type + ".png");
            if (sharedFrames[1] == null) {
                sharedFrames[1] = Image.createImage("/chars/du1.png");
            }
            if (sharedFrames[4] == null) {
                sharedFrames[4] = Image.createImage("/chars/du4.png");
            }
            // Overlay 2 is drawn only for type 3 when bumped, 5 only for a type 2 honk, and 8 only
            // for a type 5 honk, so each one loads only with its type.
            if (sharedFrames[2] == null && this.type == 3) {
                sharedFrames[2] = Image.createImage("/chars/du2.png");
            }
            if (sharedFrames[5] == null && this.type == 2) {
                sharedFrames[5] = Image.createImage("/chars/du5.png");
            }
            if (sharedFrames[8] == null && this.type == 5) {
                sharedFrames[8] = Image.createImage("/chars/du8.png");
            }
            if(sharedFrames[6] == null) {
            	sharedFrames[6] = Image.createImage("/chars/du6.png");
            }
        }
        catch (Exception ex) {
            System.out.println("failed loading car");
        }
        this.stall = 0;
        this.state = 0;
        this.fuel = 100;
        this.health = 1000;
        // Other types start with 0 armor, so takeDamage takes the full amount from fuel.
        if (carType == 5) {
            this.armor = 100;
        }
        this.x = tileX * 18 - (this.width - 18) / 2;
        this.y = tileY * 18 - (this.height - 18) / 2;
    }

    public final void update() {
        // n is this tick's speed cap: 9 by default, 15 during an impulse, and for a type 2 honk 2
        // for its first 20 ticks, then 15 with forced forward acceleration. Example: startHonk
        // sets stateTimer to 60, and the cap rises once the timer drops below 40.
        int n = 9;
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.phase == 0) {
            if (this.state == 4) {
                n = 15;
            }
            else if (this.state == 5 && this.type == 2) {
                if (this.stateTimer < 40) {
                    n = 15;
                    this.accelY = -GameConstants.forwardAccel[this.type];
                }
                else {
                    n = 2;
                }
            }
            // With no fuel or health, or when stalled, the cap becomes 0 and thrust is not
            // applied, so grip bleeds both speeds toward 0.
            if (this.fuel <= 0 || this.health <= 0 || this.stall != 0) {
                this.state = 0;
                n = 0;
            }
            else {
                this.velX += this.thrust;
                this.vspeed += this.accelY;
            }
            // A skid in driving or jump state lowers the cap by brakes, floored at 0, and
            // pushes vspeed one step toward 0.
            if (this.skidding && (this.state == 1 || this.state == 4)) {
                if ((n -= GameConstants.brakes[this.type]) < 0) {
                    n = 0;
                }
                ++this.vspeed;
            }
            // The cap is approached by only one grip step per tick. Example: velX 12, cap 9, grip
            // 2 gives 10, then 8.
            if (this.velX > n) {
                this.velX -= GameConstants.grip[this.type];
            }
            else if (this.velX < -n) {
                this.velX += GameConstants.grip[this.type];
            }
            // vspeed returns toward -n by grip, or by forwardAccel during an impulse, and snaps to
            // -n when within one step. Example: forwardAccel 4, n 15, vspeed -17 gives |-2| <= 4,
            // so vspeed becomes -15.
            if (this.state != 4) {
                if (this.vspeed < -n) {
                    if (Math.abs(this.vspeed + n) > GameConstants.grip[this.type]) {
                        this.vspeed += GameConstants.grip[this.type];
                    }
                    else {
                        this.vspeed = -n;
                    }
                }
            }
            else if (this.vspeed < -n) {
                if (Math.abs(this.vspeed + n) > GameConstants.forwardAccel[this.type]) {
                    this.vspeed += GameConstants.forwardAccel[this.type];
                }
                else {
                    this.vspeed = -n;
                }
            }
            // Forward motion is negative vspeed. It is clamped so the car never moves backwards.
            if (this.vspeed > 0) {
                this.vspeed = 0;
            }
            this.accelY = 0;
        }
        // Driving costs one health point per tick and drops back to idle once both speeds are 0.
        if (this.state == 1) {
            if (this.phase == 0) {
                this.frame = (this.frame + 1) % this.frameCount;
            }
            this.animStep = ++this.animStep % GameConstants.stateFrameCounts[this.state];
            if (this.vspeed == 0 && this.velX == 0) {
                this.state = 0;
            }
            if (this.health > 0) {
                --this.health;
            }
            else {
                this.state = 0;
            }
        }
        else if (this.state == 3) {
            if (this.phase == 0) {
                this.frame = (this.frame + 1) % this.frameCount;
            }
            else if (this.phase == 1) {
                // On odd ticks the extra column frameCount+1 is shown, so the car alternates
                // between it and its normal frames.
                this.frame = this.frameCount + 1;
            }
            if (--this.duration <= 0) {
                this.wobble = 0;
                this.state = 0;
                this.stopSkid();
            }
        }
        else if (this.state == 6) {
            if (this.spunOut) {
                this.thrust = Midlet.randomInt(-5, 5);
            }
            this.frame = 0;
            this.animStep = ++this.animStep % GameConstants.stateFrameCounts[this.state];
            // When a non-spun-out slow ends, takeDamage(0) puts the car in state 3 for 10 ticks
            // and costs 1 armor if it has any.
            if (--this.duration <= 0) {
                this.state = 0;
                if (!this.spunOut) {
                    this.takeDamage(0);
                }
            }
        }
        else if (this.state == 4) {
            if (this.phase == 0) {
                this.frame = (this.frame + 1) % this.frameCount;
            }
            // Only a boosting impulse animates its overlay and drains health. A plain impulse only
            // raises the speed cap.
            if (this.boosting) {
                this.animStep = ++this.animStep % GameConstants.stateFrameCounts[this.state];
                // Health can end at -1 here, which the <= 0 checks still treat as empty.
                if (this.health > 0) {
                    this.health -= 2;
                }
                else {
                    this.state = 0;
                }
            }
            if (--this.duration <= 0) {
                this.state = 0;
                this.boosting = false;
            }
        }
        else if (this.state == 2) {
            // Column frameCount+3 selects the special-size frame in renderAt. The checks below
            // override it with frame 0 for the last 14 ticks.
            this.frame = this.frameCount + 3;
            if (this.type == 3) {
                this.animStep = ++this.animStep % GameConstants.stateFrameCounts[this.state];
            }
            if (--this.duration <= 0) {
                this.state = 0;
                this.wobble = 0;
                this.frame = 0;
                this.animStep = 0;
            }
            else if (this.duration < 3) {
                this.frame = 0;
            }
            else if (this.duration < 15) {
                this.frame = 0;
                this.accelY = 1;
            }
            // Steps wobble down on even durations from 6 to 2, settling the offset that
            // bump set to 3.
            if (this.duration > 0 && this.duration <= 6) {
                if (this.duration % 2 == 0) {
                    --this.wobble;
                }
            }
        }
        else if (this.state == 0) {
            // Drops any extra column set by another state back into the animation range.
            this.frame %= this.frameCount;
            if (this.velX != 0 || this.vspeed != 0) {
                this.state = 1;
            }
        }
        else if (this.state == 5) {
            if (this.stateTimer > 0) {
                // Types 2 and 4 animate, type 5 shows column frameCount+2, types 6 and 7 show
                // frame 0, and the other types show frameCount+2.
                if (this.type == 2 || this.type == 5 || this.type == 4 || this.type == 6 || this.type == 7) {
                    if (this.type == 2 || this.type == 4) {
                        this.frame = (this.frame + 1) % this.frameCount;
                        this.animStep = ++this.animStep % GameConstants.stateFrameCounts[this.state];
                    }
                    else if (this.type == 5) {
                        this.frame = this.frameCount + 2;
                        // startHonk resets animStep to 0 for type 5, so this honk ends after 2
                        // updates, well before its 15-tick timer runs out.
                        if (++this.animStep == GameConstants.stateFrameCounts[8]) {
                            this.state = 0;
                            this.animStep = 0;
                            this.frame = 0;
                        }
                    }
                    else {
                        this.frame = 0;
                    }
                }
                else {
                    this.frame = this.frameCount + 2;
                }
            }
            else {
                this.state = 0;
            }
        }
        // The skid jitter and its countdown advance only while the car moves forward.
        if (this.skidding && this.vspeed < 0) {
            this.skidFrame = ++this.skidFrame % 15;
            if (this.skidCount != -1 && --this.skidCount == 0) {
                this.skidding = false;
                this.skidFrame = 0;
            }
        }
        if (this.stateTimer > 0) {
            --this.stateTimer;
        }
        this.phase = ++this.phase % 2;
    }

    /**
     * Armor takes 2/3 and fuel 1/3, both rounded down, and armor loses at least 1. Example: 10
     * damage costs 6 armor and 3 fuel, and 1 damage costs 1 armor and no fuel. This also
     * clears stateTimer, which ends a running honk.
     */
    public final void takeDamage(int n) {
        this.frame = 0;
        this.stateTimer = 0;
        this.duration = 10;
        this.wobble = 0;
        if (this.armor > 0) {
            int n2 = 2 * n / 3;
            int n3 = n / 3;
            if (n2 <= 0) {
                n2 = 1;
            }
            this.armor -= n2;
            this.fuel -= n3;
        }
        else {
            // With no armor the whole amount is taken from fuel.
            this.fuel -= n;
        }
        this.state = 3;
    }

    /**
     * Starts state 5 only when no timer is running and a charge remains, and spends one charge.
     * The timer length depends on the type: 60, 50, 15, otherwise 10. It returns false and changes
     * nothing when refused.
     */
    public final boolean startHonk() {
        if (this.stateTimer <= 0 && this.upgrades != 0) {
            if (this.type == 2) {
                this.stateTimer = 60;
            }
            else if (this.type == 3) {
                this.stateTimer = 50;
            }
            else if (this.type == 5) {
                this.animStep = 0;
                this.stateTimer = 15;
            }
            else {
                this.stateTimer = 10;
            }
            this.state = 5;
            --this.upgrades;
            return true;
        }
        return false;
    }

    /**
     * A skidCount of 0 is decremented to -1 on the first moving tick, so it behaves like the
     * unlimited -1.
     */
    public final void slow(int skidCount) {
        this.skidCount = skidCount;
        this.skidding = true;
    }

    private void stopSkid() {
        this.skidFrame = 0;
        this.skidding = false;
    }

    /**
     * A boosting impulse needs ammo and spends one; without ammo the call does nothing. A plain
     * impulse is always applied. Both clear any skid.
     */
    public final void impulse(int duration, boolean boosting) {
        if (boosting && this.ammo > 0 || !boosting) {
            this.state = 4;
            this.duration = duration;
            this.boosting = boosting;
            if (boosting) {
                --this.ammo;
            }
            this.wobble = 0;
            this.stopSkid();
        }
    }

    /**
     * Enters state 6 for duration ticks; update decides the outcome from spunOut when it ends.
     */
    public final void slowBy(int duration, boolean spunOut) {
        this.state = 6;
        this.animStep = 0;
        this.duration = duration;
        this.spunOut = spunOut;
    }

    /**
     * Stops lateral motion and starts state 2. The wobble of 3 is stepped down by update over the
     * last even durations.
     */
    public final void bump(int duration) {
        this.velX = 0;
        this.thrust = 0;
        this.frame = 0;
        this.state = 2;
        this.duration = duration;
        this.boosting = false;
        this.wobble = 3;
    }

    /**
     * Without bypass, a push is applied only if vspeed stays negative, so it cannot stop the car.
     * With bypass it can reach 0, and both paths clamp positive values to 0.
     */
    public final void bumpBy(int amount, boolean bypass) {
        if (bypass) {
            this.vspeed += amount;
        }
        else if (this.vspeed + amount < 0) {
            this.vspeed += amount;
        }
        if (this.vspeed > 0) {
            this.vspeed = 0;
        }
    }

    /**
     * n and n2 are the camera position; the skid offset is applied only when the car is not idle.
     */
    public final void draw(Graphics graphics, int n, int n2) {
        if (this.skidding && this.state != 0) {
            this.renderAt(graphics, this.x + Car.skidDx[this.skidFrame], this.y + Car.skidDy[this.skidFrame], n, n2, true);
        }
        else {
            this.renderAt(graphics, this.x, this.y, n, n2, true);
        }
    }

    /**
     * n, n2 are world coordinates, n3, n4 the camera, and b allows one retry at the wrapped
     * position. Nothing is drawn unless Collision.overlaps reports the car inside the screen
     * rectangle.
     */
    private void renderAt(Graphics graphics, int n, int n2, int n3, int n4, boolean b) {
        if (Collision.overlaps(n, n2, this.width, this.height, n3, n4, Midlet.screenWidth, Midlet.screenHeight)) {
            if (this.state == 2) {
                // While bumped, column frameCount is drawn first, shifted down and right by
                // wobble+2, beneath the main sprite.
                graphics.drawRegion(this.sprite, this.frameCount * this.width, 0, this.width, this.height, 0, n - n3 + this.wobble + 2, n2 - n4 + this.wobble + 2, 0);
            }
            int n5;
            int n6;
            if (this.frame != this.frameCount + 3) {
            	// Overlays are drawn only when driving, boosting, spun out, or during a honk of
            	// type 2 or 5.
            	if (this.state == 1 || (this.state == 4 && this.boosting) || (this.state == 6 && this.spunOut) || (this.state == 5 && (this.type == 2 || this.type == 5))) {
            		int n7;
            		int n8 = n7 = 0;
            		int n9;
            		if ((n9 = this.state) == 1) {
            			if (this.type != 4 && this.type != 5) {
            				// Source x is the sum of the widths of the earlier frames. Example:
            				// animStep 1 gives x = 27.
            				for (int i = 0; i < this.animStep; ++i) {
            					n7 += GameConstants.stateFrameWidths[n9][i];
            				}
            				graphics.drawRegion(Car.sharedFrames[n9], n7, 0, GameConstants.stateFrameWidths[n9][this.animStep], GameConstants.stateSheetY[n9], 0, n + this.hitInset - n3 - GameConstants.stateFrameWidths[n9][this.animStep] / 2, n2 + this.height / 4 - n4, 0);
            			}
            			// The main state 1 overlay then restarts at x 0 in the strip's second row,
            			// at y stateSheetY[1] = 12.
            			n7 = 0;
            			n8 = GameConstants.stateSheetY[n9];
            		}
            		int n10 = 0;
            		if (n9 == 1) {
            			n6 = n2 + this.height;
            			if (this.type == 5) {
            				n6 += 4;
            			}
            			// The overlay is centered on the bottom edge. Example: with
            			// stateFrameHeights[1] = 12 its top is y + height - 6.
            			n5 = n6 - GameConstants.stateFrameHeights[n9] / 2;
            			// n10 shifts the overlay left by half its width, so it centers on
            			// hitInset.
            			n10 = 0 - GameConstants.stateFrameSteps[n9][this.animStep] / 2;
            		}
            		else if (n9 == 4) {
            			// Boost overlay sits near the bottom, raised 15 pixels for type 3 and 5
            			// for type 1.
            			n5 = n2 + this.height - 2;
            			if (this.type == 3) {
            				n5 -= 15;
            			}
            			else if (this.type == 1) {
            				n5 -= 5;
            			}
            			n10 = 0 - GameConstants.stateFrameSteps[n9][this.animStep] / 2;
            		}
            		else if (this.state == 5 && this.type == 5) {
            			// Type 5 draws its body before overlay 8 so the overlay lies on top. The
            			// later body draw below is skipped for this case.
            			graphics.drawRegion(this.sprite, this.frame * this.width, 0, this.width, this.height, 0, n - n3 - this.wobble, n2 - n4 - this.wobble, 0);
            			n5 = n2;
            			n9 = 8;
            			n10 = 0 - GameConstants.stateFrameSteps[n9][this.animStep] / 2;
            		}
            		else {
            			// Spun-out and type 2 honk overlays are centered on the car's middle,
            			// lowered by height/6 for type 5.
            			n6 = n2 + this.height / 2;
            			if (this.type == 5) {
            				n6 += this.height / 6;
            			}
            			n5 = n6 - GameConstants.stateFrameHeights[n9] / 2;
            			n10 = 0 - GameConstants.stateFrameSteps[n9][this.animStep] / 2;
            		}
            		for (int j = 0; j < this.animStep; ++j) {
            			n7 += GameConstants.stateFrameSteps[n9][j];
            		}
            		graphics.drawRegion(Car.sharedFrames[n9], n7, n8, GameConstants.stateFrameSteps[n9][this.animStep], GameConstants.stateFrameHeights[n9], 0, n + this.hitInset - n3 + n10, n5 - n4, 0);
            	}
                if (this.state != 5 || this.type != 5) {
                    graphics.drawRegion(this.sprite, this.frame * this.width, 0, this.width, this.height, 0, n - n3 - this.wobble, n2 - n4 - this.wobble, 0);
                }
            }
            else {
                // The special-size frame is centered over the normal width. Example: type 3 with
                // special width 42 and width 30 draws 6 pixels further left.
                graphics.drawRegion(this.sprite, this.frame * this.width, 0, this.specialWidth, this.specialHeight, 0, n - n3 - (this.specialWidth - this.width) / 2 - this.wobble, n2 - n4 - this.wobble, 0);
                if (this.type == 3) {
                    n5 = n6 = 0;
                    for (int k = 0; k < this.animStep; ++k) {
                        n5 += GameConstants.stateFrameSteps[2][k];
                    }
                    // Overlay 2 cycles through 4 frames and is centered on the special-size
                    // sprite.
                    graphics.drawRegion(Car.sharedFrames[2], n5, 0, GameConstants.stateFrameSteps[2][this.animStep], GameConstants.stateFrameHeights[2], 0, n - n3 - (this.specialWidth - this.width) / 2 - this.wobble + this.specialWidth / 2 - GameConstants.stateFrameSteps[2][this.animStep] / 2, n2 - n4 - this.wobble, 0);
                }
            }
        }
        else if (b) {
            // the track wraps vertically, so try the copy near the opposite edge
            if (n2 < 216) {
                this.renderAt(graphics, n, n2 + (this.track.heightPx - 216), n3, n4, false);
            }
            else if (n2 > this.track.heightPx - 216) {
                this.renderAt(graphics, n, n2 - (this.track.heightPx - 216), n3, n4, false);
            }
        }
    }
}
