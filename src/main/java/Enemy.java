/*
 * Moves an enemy or the player along a graph of Target nodes and drives its scripted animations.
 * readAttributes loads behaviour bytes, tagged settings and the base fields from a stream, then
 * raises maxSpeed by the current round. Each update counts timers down, runs the script's cooldown
 * logic for non-player instances or the power timer for the player, applies base movement, and
 * picks the next node when stepsLeft runs out. reset and snapToNearest choose a node and set
 * stepsLeft through computeDistance; tryAction spends shots to launch TileDrawer.cloud.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Enemy extends Region
{
    /**
     * Points per script kind, indexed by script[0] in getPoints; kinds of 6 or more fall back to
     * the inherited points value.
     */
    public static final int[]    scriptPoints = 
    {
        150,
        200,
        250,
        350,
        500,
        100
    };
    /**
     * Uses left for tryAction, spent only when the new animation actually starts; default 3,
     * overridden by stream tag 1.
     */
    public byte       shotsLeft;

    /**
     * Blink counter for draw: while positive, each call decrements it and skips drawing on even
     * results; -1 means no blinking.
     */
    public int        skipFrames;
    /**
     * Half-size of the square box tested by isNear; default 80, overridden by stream tag 6.
     */
    public int        hitRange;
    /**
     * Behaviour bytes: [0] picks the case in update, [1] is a base cooldown and [2] scales a
     * random extra by 10, with -1 in [2] stopping repeats.
     */
    public byte[]     script;
    /**
     * Decremented on every active update; trySetAnimation refuses new animations while it is 0 or
     * more, so it works as a lockout.
     */
    public int        timer;
    /**
     * Moving updates left before targetNode is reached; set by computeDistance and reset, counted
     * down in update.
     */
    public int        stepsLeft;
    public Target       targetNode;
    /**
     * Velocity saved just before a scripted animation starts, because trySetAnimation(-1) zeroes
     * velX and velY.
     */
    public int        savedVelX;
    public int        savedVelY;
    public Target       lastNode;
    /**
     * Updates until the next scripted animation; -1 means idle. It starts at 0, so the first
     * animation fires on the first qualifying update.
     */
    public int        cooldown;
    /**
     * Used only by script kind 2: reaching 0 restores maxSpeed and rolls a new cooldown; -1 means
     * idle.
     */
    public int        pendingDelay;

    public long       respawnTime;

    public int        spawnDelay;
    /**
     * Shared by all instances but counted down only in the player's update.
     */
    public static int powerTimer;

    /**
     * Index of the node used by reset on the first spawn; -1 means a random node.
     */
    private short     startNode;

    public Enemy()
    {
        this.shotsLeft   = 3;
        this.skipFrames   = -1;
        this.hitRange      = 80;
        this.script      = null;
        this.timer        = -1;
        this.savedVelY        = 0;
        this.pendingDelay    = -1;

        this.startNode     = -1;
    }

    public final void readAttributes(final DataInputStream stream)
    throws IOException
    {
        this.script = new byte[stream.readShort()];
        stream.readFully(this.script, 0, this.script.length);

        // Each entry is a tag byte plus a payload sized by the tag; tags 5 and 8 carry a short and
        // 7 and 9 a byte that are read and dropped to keep the stream aligned, and any other tag
        // has no payload.
        short totalEntries = stream.readShort();
        while(--totalEntries >= 0)
        {
            switch(stream.readByte())
            {
                case 0x0:
                    this.lives = stream.readByte();
                    break;

                case 0x1:
                    this.shotsLeft = stream.readByte();
                    break;

                case 0x6:
                    this.hitRange = stream.readShort();
                    break;

                case 0x5:
                case 0x8:
                    stream.readShort();
                    break;

                case 0x7:
                case 0x9:
                    stream.readByte();
                    break;

                case 0x4:
                    this.startNode = stream.readShort();
                    break;
            }
        }

        super.readAttributes(stream);

        // maxSpeed grows by the round but is capped at 127 (0x7f); e.g. 120 in round 10 becomes
        // 127 and GameCanvas.round is then decremented.
        if(this.maxSpeed + GameCanvas.round > 0x7f)
        {
            this.maxSpeed = 0x7f;
            GameCanvas.round--;
        }
        else
            this.maxSpeed += GameCanvas.round;
        // Kept so script kind 2 can restore the round-adjusted speed later.
        this.defaultMaxSpeed   = this.maxSpeed;
    }

    /**
     * Strict square test: a point exactly hitRange away on either axis is not near.
     */
    public final boolean isNear(final int x, final int y)
    {
        if(Math.abs(x - this.posX) < this.hitRange && Math.abs(y - this.posY) < this.hitRange)
            return true;
        return false;
    }

    /**
     * Action 1 sets cloudFlight 0; action 2 sets cloudFlight 2 and facing 3; actions 4 and 8 need
     * a nonzero climbState and use animation 7 with flight 1 or animation 9 with flight 3. Other
     * positive values keep animation 5 and leave cloudFlight unchanged. Returns true only when the
     * animation starts.
     */
    public final boolean tryAction(final int action)
    {
        if(this.shotsLeft != 0 && !TileDrawer.cloud.active && action > 0)
        {
            int animation = 0x5; 
            this.forcedFacing = 0x01;
            switch(action)
            {
                case 0x1:
                    TileDrawer.cloudFlight = 0;
                    break;

                case 0x2:
                    TileDrawer.cloudFlight = 2;
                    this.forcedFacing = 0x3;
                    break;

                case 0x4:
                case 0x8:
                    if(this.climbState == 0)
                        return false;
                    if(action == 4)
                    {
                        TileDrawer.cloudFlight = 1;
                        animation = 0x7; 
                    }
                    else
                    {
                        TileDrawer.cloudFlight = 3;
                        animation = 0x9; 
                    }
                    break;
            }

            if(this.animIndex != animation)
            {
                // Clearing first lets the next call pass the already-animating check; if that call
                // then fails, the entity stays stopped with no animation.
                this.trySetAnimation(-1);
                if(this.trySetAnimation(animation))
                {
                    TileDrawer.cloud.posX = this.posX;
                    TileDrawer.cloud.posY = this.posY;
                    // For action 8 the cloud starts getTopBound() above the entity.
                    if(action == 8)
                        TileDrawer.cloud.posY = this.posY - this.getTopBound();
                    this.shotsLeft--;
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isAlive()
    {
        if(this.lives != 0)
            return true;

        return false;
    }

    /**
     * Non-player instances with a script act only when bit 0x20 of the collision flags one unit
     * above is clear and animation 3 is not playing. Reaching stepsLeft 0 while alive and moving
     * makes lastNode the node just reached and asks it for the next target; values already at or
     * below 0 keep falling without triggering.
     */
    public final void update()
    {
        try
        {
            if(!this.active)
                return;
            this.timer--;

            if(TileDrawer.player != this)
            {
                if(this.script != null && (TileDrawer.map.getCollisionFlags(this.posX, this.posY - 0x01) & 0x20) == 0 && this.animIndex != 0x3)
                {
                    behaviour:
                    {
                        // Kinds 0, 1, 3 and 4 fall through to the shared cooldown block after the
                        // switch, kind 2 uses its own two-stage timer, and unknown kinds do
                        // nothing. Kinds 3 and 4 pause while TileDrawer.waitingForInput is set and
                        // otherwise play a sound every update.
                        switch (this.script[0]) {
                            case 0:
                            case 1:
                            case 3:
                                if(this.script[0]  == 3)
                                {
                                    if(TileDrawer.waitingForInput)
                                        break behaviour;
                                    GMIDlet.playSound(15);
                                }
                                break;
                            case 2:
                                // At cooldown 0 it drops to -1, saves velocity and starts
                                // animation 4, unless script[2] is -1; the restore branch runs
                                // once pendingDelay has counted down to 0.
                                if(this.cooldown > 0)
                                    this.cooldown--;
                                else if(this.cooldown == 0)
                                {
                                    this.cooldown--;

                                    if(this.script[2] == -1)
                                        break behaviour;
                                    this.savedVelX = this.velX;
                                    this.savedVelY = this.velY;

                                    GMIDlet.playSound(14);
                                    this.trySetAnimation(-1);
                                    this.trySetAnimation(0x4);
                                    this.pendingDelay = -1;
                                }

                                if(this.pendingDelay > 0)
                                    this.pendingDelay--;
                                else if(this.pendingDelay == 0)
                                {
                                    this.maxSpeed = this.defaultMaxSpeed;
                                    // Cooldown = script[1] + |random % (script[2] * 10)|; e.g.
                                    // script[1] 20 and script[2] 3 give 20 to 49 updates.
                                    this.cooldown  = this.script[1] + Math.abs(Region.random.nextInt() % (this.script[2] * 10));
                                    this.pendingDelay = -1;
                                }
                                break behaviour;
                            case 4:
                                break;
                            default:
                                break behaviour;
                        }

                        if(this.script[0]  == 4)
                        {
                            if(TileDrawer.waitingForInput)
                                break behaviour;
                            GMIDlet.playSound(16);
                        }

                        // At 0 this saves velocity, starts animation 4 and reloads the cooldown,
                        // or sets it to -1 when script[2] is -1 so the animation fires only once.
                        if(this.cooldown > 0)
                            this.cooldown--;
                        else if(this.cooldown == 0)
                        {
                            this.savedVelX = this.velX;
                            this.savedVelY = this.velY;
                            this.trySetAnimation(-1);
                            this.trySetAnimation(0x4);
                            if(this.script[2] != -1)
                                this.cooldown = this.script[1] + Math.abs(Region.random.nextInt() % (this.script[2] * 10));
                            else
                                this.cooldown = -1;
                        }
                    }
                }
            }
            else if(powerTimer > 0)
            {
                // On reaching 0, the player loses one point of maxSpeed and bit 0x10 of
                // TileDrawer.hudFlags is set.
                powerTimer--;
                if(powerTimer == 0)
                {
                    this.maxSpeed--;
                    TileDrawer.hudFlags |= 0x10;
                }
            }
            super.update();

            if(this.isAlive() && this.targetNode != null && (this.velX != 0 || this.velY != 0))
            {
                if(--this.stepsLeft == 0)
                {
                    this.lastNode   = this.targetNode;
                    this.targetNode   = this.targetNode.chooseTarget(this, this.lastNode);
                }
            }
        }
        catch(Exception ex)
        {
            // Exceptions are printed with a player or enemy tag, and the game keeps running.
            System.out.println("ERROR " + this + ((TileDrawer.player == this) ? "Player" : "Enemy") + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Animation -1 always succeeds and stops the entity. Any other index fails while timer is 0 or
     * more, when it has no frames, or while an animation is playing, unless it is the dying one (6
     * for the player, 3 for others).
     */
    public final boolean trySetAnimation(final int animation)
    {
        final boolean dying = (this == TileDrawer.player && animation == 0x6) || (this != TileDrawer.player && animation == 0x3);

        if(animation == -1)
        {
            this.velX = 0;
            this.velY = 0;
            this.animIndex = -1;
            this.currentAnim = null;
            return true;
        }
        if(this.timer >= 0)
            return false;
        if(this.frames[animation] == null)
            return false;

        if(this.animIndex >= 0 && !dying)
            return false;

        this.setAnim(animation, false);

        return true;
    }

    public final boolean draw(int deltaX, int deltaY)
    {
        if(this.active)
        {
            // With skipFrames 5 the next calls skip, draw, skip, draw and skip, then drawing is
            // continuous.
            if(this.skipFrames > 0 && --this.skipFrames % 2 == 0)
                return false;

            return super.draw(deltaX, deltaY);
        }
        return false;
    }

    /**
     * Steps equal the distance on the axis the direction moves along, divided by per-step
     * movement, truncated and made positive; e.g. a node 100 units away at speed 4 with delta 1
     * gives 25.
     */
    public final void computeDistance(final Target node, final int direction, final int speed)
    {
        final int directionX;
        if((directionX = Region.dirDeltaX(direction)) != 0)
        {
            this.stepsLeft = Math.abs((node.posX - this.posX) / (speed * directionX));
        }
        else
            this.stepsLeft = Math.abs((node.posY - this.posY) / (speed * Region.dirDeltaY(direction)));
    }

    /**
     * Places the enemy one unit left of a node with velX 1 and stepsLeft 1, so its first moving
     * update reaches the node and re-targets. Random starts use indices 0 to length-2, so the last
     * node is never picked at random.
     */
    public final void reset(final Target[] nodes, final boolean atStart)
    {
        this.reset();

        this.savedVelY = 0;
        this.savedVelX = 0;

        if(nodes != null)
        {
            if(atStart && this.startNode >= 0)
                this.targetNode = nodes[this.startNode];
            else
                this.targetNode = nodes[Math.abs(Region.random.nextInt() % (nodes.length - 0x1))];

            this.stepsLeft = 0x01;
            this.posX = this.targetNode.posX - 0x01;
            this.posY = this.targetNode.posY;
            this.velX = 0x01;
        }
    }

    /**
     * Scripted kinds below 6 score from scriptPoints and show a popup stored in popupValue; any
     * other enemy returns points without a popup.
     */
    public final int getPoints()
    {
        if(this.script != null && this.script[0] < Enemy.scriptPoints.length)
        {
            popupValue = Enemy.scriptPoints[this.script[0]];
            this.showPopup(popupValue);
            return popupValue;
        }

        return this.points;
    }

    /**
     * Picks the node on the same row (equal posY) that is nearest horizontally, or index 0 when no
     * node shares the row.
     */
    public final void snapToNearest()
    {
        this.savedVelX = 0;
        this.savedVelY = 0;

        int minDist = Integer.MAX_VALUE;
        int index = 0;
        final int len = Target.targets.length;
        for(int i = 0; i < len; i++)
        {
            final Target node;
            final int dist;
            if((node = Target.targets[i]).posY == this.posY && (dist = Math.abs(node.posX - this.posX)) < minDist)
            {
                minDist = dist;
                index  = i;
            }
        }

        this.lastNode = this.targetNode = Target.targets[index];
        this.computeDistance(this.targetNode, this.forcedFacing, this.maxSpeed);
        // A count of 0 or less is forced to 1 so the next moving update re-targets.
        if(this.stepsLeft <= 0)
        {
            this.velX = 0x01;
            this.stepsLeft = 0x01;
        }

        // Set last, replacing velX 1; a node at exactly posX gives leftward velocity.
        if(this.targetNode.posX > this.posX)
            this.velX = this.maxSpeed;
        else
            this.velX = -this.maxSpeed;
    }
}
