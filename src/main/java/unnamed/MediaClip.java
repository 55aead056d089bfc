package unnamed;

/**
 * Wrapper for a BlockResource used to play audio within the skin.
 */
public final class MediaClip {
    private String path;
    private BlockResource resource;

    /**
     * Creates a new media clip.
     *
     * @param typeId type id
     * @param path file path
     * @param flags flags
     */
    public MediaClip(int typeId, String path, int flags) {
        this(typeId, path, flags, true);
    }

    /**
     * Creates a new media clip.
     *
     * @param typeId type id
     * @param path file path
     * @param flags flags
     * @param register whether to register as a skin listener
     */
    public MediaClip(int typeId, String path, int flags, boolean register) {
        this.path = path;

        try {
            if(flags != 1 && !this.path.startsWith("file:///")) {
                this.path = Settings.rootPath + this.path;
            }

            this.resource = new BlockResource(this.path);
            if(register) {
                SkinManager.getCurrentSkin().addListener(this);
            }
        } catch (RuntimeException e) {}

    }

    /**
     * Starts playback.
     */
    public final void play() {
        try {
            this.resource.start();
        } catch (CodedException e) {}

    }

    /**
     * Rewinds playback to the start.
     */
    public final void rewind() {
        ((MediaPlayer)this.resource).reset();
    }

    /**
     * Stops and releases the underlying resource.
     */
    public final void stop() {
        if(this.resource != null) {
            ((MediaPlayer)this.resource).release();
        }

    }
}
