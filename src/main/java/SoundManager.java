/*
 * Plays a sprite animation at a fixed point and, through its static members, runs two sound
 * channels fed by per-channel command queues. Callers such as play, prepare, stop and release only
 * enqueue integer commands, and processQueues later drains them, either on the worker thread that
 * initialize starts, every 40 ms, or inline through tick and stopAll when GameCanvas.soundInline
 * is set. Both enqueue and processQueues are static synchronized, so they share the class lock and
 * a queue is never drained while it is being written. Sound bytes and optional cached players come
 * from loadSound, and prepareChannel picks them up when a channel needs that sound.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager
    implements Runnable
{

    /**
     * Used by initialize to build the instance whose run method drives the worker thread; reset
     * leaves it with no animation.
     */
    SoundManager()
    {
        reset();
    }

    /**
     * The requested position is ignored; the position is always set to 174, 120.
     */
    SoundManager(Sprite sprite, int requestedX, int requestedY)
    {
        reset();
        x = 174;
        y = 120;
        setSprite(sprite);
    }

    /**
     * With animation -1 and finished true, paint and update do nothing and isFinished reports true
     * until setAnimation is called.
     */
    final void reset()
    {
        x = 0;
        y = 0;
        animation = -1;
        frame = 0;
        sprite = null;
        mode = 0;
        frameTime = 0;
        loopsLeft = 1;
        finished = true;
    }

    /**
     * Passing -1 to setAnimation leaves no animation selected, so a new sprite draws nothing until
     * an animation index is chosen.
     */
    final void setSprite(Sprite sprite)
    {
        this.sprite = sprite;
        setAnimation(-1, -1);
    }

    /**
     * Asking again for the animation that is still running returns without restarting it;
     * otherwise a real animation starts from frame 0 with no carried time. loops counts whole
     * plays: 1 gives loopsLeft 0 and stops after one pass, 3 gives 2 and plays three times, and 0
     * gives -1, which update never counts down, so it repeats without end.
     */
    final void setAnimation(int animation, int loops)
    {
        if(!finished && animation == this.animation)
            return;
        this.animation = animation;
        int startFrame = 0;
        if(this.animation >= 0)
        {
            int frames = this.animation >= 0 ? sprite.getFrameCount(this.animation) : -1;
            for(; startFrame > frames; startFrame -= frames);
            frame = startFrame;
            frameTime = 0;
        }
        loopsLeft = loops - 1;
        finished = false;
    }

    /**
     * Turns the sprite's per-frame duration into milliseconds by multiplying by tickMillis, so a
     * duration of 2 gives 80 ms.
     */
    private int frameDuration()
    {
        return animation >= 0 ? sprite.getFrameDuration(animation, frame) * tickMillis : 0;
    }

    /**
     * An endlessly repeating animation (loopsLeft below 0) never counts as finished, while having
     * no animation always does.
     */
    final boolean isFinished()
    {
        if(animation < 0)
            return true;
        if(loopsLeft < 0)
            return false;
        else
            return finished;
    }

    final void paint()
    {
        if(animation < 0)
        {
            return;
        } else
        {
            sprite.drawAnimFrame(GameCanvas.graphics, animation, frame, x, y, 0, 0, 0);
            return;
        }
    }

    /**
     * Adds the elapsed milliseconds, then steps one frame for each whole frame duration that fits
     * and keeps the remainder. With 80 ms frames, 30 ms already stored and elapsed 150, the total
     * of 180 advances two frames and leaves 20.
     */
    final void update(int elapsed)
    {
        if(finished || animation < 0)
            return;
        frameTime += elapsed;
        for(int duration = frameDuration(); frameTime >= duration; duration = frameDuration())
        {
            frameTime -= duration;
            if(frame < sprite.getFrameCount(animation) - 1)
            {
                frame++;
            } else
            {
                // On the last frame with no repeats left the animation stops there, still showing
                // that last frame; otherwise a positive repeat budget is counted down and playback
                // wraps to frame 0.
                if(loopsLeft == 0)
                {
                    finished = true;
                    return;
                }
                if(loopsLeft > 0)
                    loopsLeft--;
                frame = 0;
            }
        }

    }

    // Wraps a queue slot into the range 0..6.
    private static int wrapSlot(int slot)
    {
        // Repeated subtraction and addition also wrap negatives: 9 becomes 2 and -1 becomes 6,
        // which enqueue relies on when it walks back from the tail.
        for(; slot >= 7; slot -= 7);
        for(; slot < 0; slot += 7);
        return slot;
    }

    // Each channel owns 7 queue slots of 5 ints: command, sound, priority, volume, loops.
    private static int slotIndex(int channel, int slot)
    {
        // Channel 1, slot 2 gives 35 + 10 = 45, the first of that slot's five ints.
        return channel * 7 * 5 + slot * 5;
    }

    /**
     * Reads one field of the command at the channel's queue head, which is the command
     * processQueues is handling.
     */
    private static int commandField(int channel, int field)
    {
        return commandQueue[slotIndex(channel, queueHead[channel]) + field];
    }

    /**
     * Appends a command in the slot after the last queued one (head plus count, wrapped). Nothing
     * is queued before initialize has run.
     */
    private static synchronized void enqueue(int channel, int command, int sound, int priority, int volume, int loops)
    {
        if(!initialized)
            return;
        int head = queueHead[channel];
        int count = queueCount[channel];
        int slot = wrapSlot(head + count);
        // Clears older queued commands of the same kind that this one supersedes.
        for(int n = 0; n < count; n++)
        {
            int index = slotIndex(channel, wrapSlot(slot - n - 1));
            // An older command with the same code is cleared, except that an older prepare (1) or
            // play (3) is cleared only when its priority number is at least the new one;
            // prepareChannel lets a smaller number outrank a larger one. A cleared slot holds code
            // 0, which processQueues matches to no case but still dequeues.
            if(commandQueue[index] == command && (command != 3 && command != 1 || commandQueue[index + 2] >= priority))
                commandQueue[index] = 0;
        }

        int target = slotIndex(channel, slot);
        commandQueue[target] = command;
        commandQueue[target + 1] = sound;
        commandQueue[target + 2] = priority;
        commandQueue[target + 3] = volume;
        commandQueue[target + 4] = loops;
        queueCount[channel]++;
    }

    /**
     * Must run before the other static sound methods, which return early or do nothing until
     * initialized is set. The soundSlots argument is not used: there are always 15 sound slots,
     * and every channel starts with sound -1 and an empty queue.
     */
    static void initialize(int soundSlots)
    {
        channelPlayers = new Player[CHANNEL_COUNT];
        cachedPlayers = new Player[15];
        channelSound = new int[CHANNEL_COUNT];
        channelPriority = new int[CHANNEL_COUNT];
        channelState = new int[CHANNEL_COUNT];
        channelVolume = new int[CHANNEL_COUNT];
        channelLoops = new int[CHANNEL_COUNT];
        commandQueue = new int[CHANNEL_COUNT * 7 * 5];
        queueHead = new int[CHANNEL_COUNT];
        queueCount = new int[CHANNEL_COUNT];
        for(int j = 0; j < CHANNEL_COUNT; j++)
        {
            channelSound[j] = -1;
            queueHead[j] = 0;
            queueCount[j] = 0;
        }

        soundCount = 15;
        soundData = new byte[15][];
        soundTypes = new int[soundCount];
        masterVolume = 100;
        initialized = true;
        worker = new SoundManager();
        thread = new Thread(worker);
        thread.start();
    }

    /**
     * Reads the resource at index from the named pack and keeps its bytes and type in slot index,
     * which must be below 15. With createPlayer a Player is built at once and the bytes are
     * dropped, so prepareChannel will take that cached player instead.
     */
    static void loadSound(String pack, int index, boolean createPlayer)
        throws IOException, MediaException
    {
        if(!initialized)
            return;
        if(index < 0)
            return;
        GameCanvas.openPack(pack);
        byte data[] = GameCanvas.readResource(index);
        int type = GameCanvas.lastResourceType;
        if(!initialized)
        {
            return;
        } else
        {
            soundData[index] = data;
            soundTypes[index] = type;
            if(createPlayer)
            {
                cachedPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), GameCanvas.getMimeType(soundTypes[index]));
                soundData[index] = null;
            }
            return;
        }
    }

    /**
     * Drops the slot's bytes and cached player; a channel already holding that player keeps its
     * own reference until it is released.
     */
    static void unloadSound(int index)
    {
        if(!initialized)
            return;
        if(index < 0)
        {
            return;
        } else
        {
            soundData[index] = null;
            cachedPlayers[index] = null;
            System.gc();
            return;
        }
    }

    /**
     * The argument is not used: this always queues a release (command 2) on channel 0.
     */
    static final void release(int requestedChannel)
    {
        enqueue(0, 2, -1, -1, -1, -1);
    }

    static void prepare(int channel, int sound, int priority)
    {
        if(sound < 0)
        {
            return;
        } else
        {
            enqueue(channel, 1, sound, priority, -1, -1);
            return;
        }
    }

    /**
     * Queues command 3 with volume 100; the reserved argument is not used. loops 0 plays without
     * end, because processQueues turns it into a loop count of -1.
     */
    static void play(int channel, int sound, int loops, int reserved, int priority)
    {
        if(sound < 0)
        {
            return;
        } else
        {
            enqueue(channel, 3, sound, priority, 100, loops);
            return;
        }
    }

    /**
     * Queues command 4, which stops the player but keeps it prefetched, so the same sound can
     * start again without reloading.
     */
    static final void stop(int channel)
    {
        enqueue(channel, 4, -1, -1, -1, -1);
    }

    /**
     * Loads the head command's sound into the channel and leaves it in state 1. It does nothing
     * when the channel is playing a sound whose priority number is smaller than the new one, or
     * when that same sound is already loaded. If there is neither a cached player nor bytes, the
     * channel stays released in state 0, so a following play step starts nothing.
     */
    private static void prepareChannel(int channel)
        throws IOException, MediaException
    {
        int sound = commandField(channel, 1);
        int priority = commandField(channel, 2);
        if(channelState[channel] == 2 && channelPriority[channel] < priority)
            return;
        if(channelSound[channel] == sound && channelState[channel] != 0)
        {
            return;
        } else
        {
            releaseChannel(channel);
            channelPlayers[channel] = cachedPlayers[sound];
            if(channelPlayers[channel] == null)
            {
                if(soundData[sound] == null)
                    return;
                channelPlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), GameCanvas.getMimeType(soundTypes[sound]));
            }
            if(channelPlayers[channel] == null)
            {
                return;
            } else
            {
                channelPlayers[channel].realize();
                channelPlayers[channel].prefetch();
                channelState[channel] = 1;
                channelSound[channel] = sound;
                return;
            }
        }
    }

    /**
     * The argument is not used; master volume returns to 100 and each channel's last stored volume
     * is applied again, so volume 50 gives level 50 * 100 * 100 / 10000 = 50. Any exception ends
     * the loop quietly, leaving later channels as they were.
     */
    static void resetVolume(int requestedVolume)
    {
        if(!initialized)
            return;
        masterVolume = 100;
        try
        {
            for(int j = 0; j < CHANNEL_COUNT; j++)
            {
                if(channelPlayers[j] == null)
                    continue;
                if(channelPlayers[j] != null)
                    ((VolumeControl)channelPlayers[j].getControl("VolumeControl")).setLevel(channelVolume[j] * masterVolume * 100 / 10000);
            }

        }
        catch(Exception exception)
        {
            return;
        }
    }

    static void restartThread()
    {
        // Restarts the worker only if its thread is no longer alive, on a new Thread: one that has
        // already run cannot be started a second time.
        if(thread != null && !thread.isAlive())
        {
            thread = new Thread(worker);
            thread.start();
        }
    }

    /**
     * Drains every queued command of each channel in order. A command that throws is skipped, yet
     * the head still advances, so one bad command cannot stall its queue.
     */
    private static synchronized void processQueues()
    {
        if(!initialized)
            return;
        for(int channel = 0; channel < CHANNEL_COUNT; channel++)
        {
            // A channel marked as playing whose player has stopped drops back to prefetched.
            if(queueCount[channel] > 0 && channelState[channel] == 2)
            {
                boolean playing = false;
                try
                {
                    playing = isPlaying(channel);
                }
                catch(Exception exception1) { }
                if(!playing)
                    channelState[channel] = 1;
            }
            while(queueCount[channel] > 0) 
            {
                try
                {
                    switch(commandField(channel, 0))
                    {
                    case 1:
                        prepareChannel(channel);
                        break;

                    case 2:
                        releaseChannel(channel);
                        break;

                    case 3:
                        prepareChannel(channel);
                        // Starts only if the channel ended in state 1: a request for the same
                        // sound while it is still playing leaves state 2, so that sound is not
                        // restarted, and a lost priority check leaves the other sound playing.
                        if(channelState[channel] == 1 && channelPlayers[channel] != null)
                        {
                            int sound = commandField(channel, 1);
                            int priority = commandField(channel, 2);
                            int loops = commandField(channel, 4);
                            int volume = commandField(channel, 3);
                            // A stored loop count of 0 means endless, which Player expresses as
                            // -1.
                            if(loops == 0)
                                channelPlayers[channel].setLoopCount(-1);
                            else
                                channelPlayers[channel].setLoopCount(loops);
                            ((VolumeControl)channelPlayers[channel].getControl("VolumeControl")).setLevel(volume * masterVolume * 100 / 10000);
                            // Rewinds before starting so every play begins at the start of the
                            // sound, even when the prefetched player has been used before.
                            channelPlayers[channel].setMediaTime(0L);
                            channelPlayers[channel].start();
                            channelState[channel] = 2;
                            channelVolume[channel] = volume;
                            channelLoops[channel] = loops;
                            channelPriority[channel] = priority;
                            channelSound[channel] = sound;
                        }
                        break;

                    case 4:
                        if(channelPlayers[channel] != null)
                        {
                            channelPlayers[channel].stop();
                            channelState[channel] = 1;
                        }
                        break;

                    // Command 5 pauses only a playing channel, moving it to state 3; command 6
                    // resumes only from state 3.
                    case 5:
                        if(channelState[channel] == 2 && channelPlayers[channel] != null)
                        {
                            channelPlayers[channel].stop();
                            channelState[channel] = 3;
                        }
                        break;

                    case 6:
                        if(channelState[channel] == 3 && channelPlayers[channel] != null)
                        {
                            channelPlayers[channel].start();
                            channelState[channel] = 2;
                        }
                        break;
                    }
                }
                catch(Exception exception) { }
                // Moves past the command whether it ran, was cleared to 0 or threw.
                queueHead[channel] = wrapSlot(queueHead[channel] + 1);
                queueCount[channel]--;
            }
        }

    }

    /**
     * Drains the queues every 40 ms for as long as thread is non-null; an interrupted sleep is
     * ignored.
     */
    public final void run()
    {
        while(thread != null) 
        {
            processQueues();
            try
            {
                Thread.sleep(40L);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * True only while the player reports STARTED, so a sound that has played to its end reads as
     * not playing.
     */
    protected static boolean isPlaying(int channel)
    {
        if(!initialized)
            return false;
        if(channelPlayers[channel] == null)
            return false;
        return channelPlayers[channel].getState() == Player.STARTED;
    }

    /**
     * Stops and deallocates any player and marks the channel released (state 0); the channel's
     * sound index is kept, so getChannelSound still returns it.
     */
    private static void releaseChannel(int channel)
        throws MediaException
    {
        if(!initialized)
            return;
        if(channelPlayers[channel] != null)
        {
            channelPlayers[channel].stop();
            channelPlayers[channel].deallocate();
            // A player that came from the cache for the channel's sound is not closed, so it can
            // be used again.
            int sound = channelSound[channel];
            if(sound < 0 || cachedPlayers[sound] == null)
                channelPlayers[channel].close();
            channelPlayers[channel] = null;
            System.gc();
        }
        channelState[channel] = 0;
    }

    /**
     * Queues a stop for every channel; in inline mode the queues are drained at once, so playback
     * stops before this returns.
     */
    static void stopAll()
    {
        for(int i = 0; i < CHANNEL_COUNT; i++)
            stop(i);

        if(GameCanvas.soundInline)
            processQueues();
    }

    /**
     * Returns the sound index the channel last loaded, even after it was stopped or released, or
     * -1 before initialize or when nothing was loaded.
     */
    static int getChannelSound(int channel)
    {
        if(!initialized)
            return -1;
        if(channelSound != null)
            return channelSound[channel];
        else
            return -1;
    }

    /**
     * Drains the queues on the calling thread only when GameCanvas.soundInline is set; otherwise
     * the worker thread does it.
     */
    static void tick()
    {
        if(GameCanvas.soundInline)
            processQueues();
    }

    int x;
    int y;
    private int mode;
    Sprite sprite;
    int animation;
    private int frame;
    private int frameTime;
    private int loopsLeft;
    private boolean finished;
    /**
     * Milliseconds per sprite duration unit, the same 40 as the worker's sleep.
     */
    private static int tickMillis = 40;
    /**
     * Number of sound channels, set to 2 in the static block; every per-channel array has this
     * length.
     */
    private static final int CHANNEL_COUNT;
    private static int masterVolume;
    private static int soundCount;
    private static boolean initialized;
    private static byte soundData[][];
    private static int soundTypes[];
    private static Player channelPlayers[];
    /**
     * Players built by loadSound, indexed by sound; releaseChannel does not close these.
     */
    private static Player cachedPlayers[];
    /**
     * Sound index last loaded on each channel, -1 until then.
     */
    private static int channelSound[];
    /**
     * Priority number of the sound last started on each channel; a smaller number wins in
     * prepareChannel.
     */
    private static int channelPriority[];
    /**
     * Per channel: 0 released, 1 realized and prefetched, 2 started, 3 stopped by command 5 and
     * waiting for command 6.
     */
    private static int channelState[];
    private static int channelVolume[];
    private static int channelLoops[];
    private static Thread thread;
    private static SoundManager worker;
    /**
     * Per channel, a ring of 7 five-int slots, read from queueHead, with queueCount entries in
     * use.
     */
    private static int commandQueue[];
    private static int queueHead[];
    private static int queueCount[];

    static 
    {
        CHANNEL_COUNT = 2;
    }
}
