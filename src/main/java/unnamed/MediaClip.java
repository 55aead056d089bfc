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
     * @param mode the file store mode; 1 reads the path from the application resources
     */
    public MediaClip(int typeId, String path, int mode) {
        this(typeId, path, mode, true);
    }

    /**
     * Creates a new media clip.
     *
     * @param typeId type id
     * @param path file path
     * @param mode the file store mode; 1 reads the path from the application resources
     * @param register whether to register as a skin listener
     */
    public MediaClip(int typeId, String path, int mode, boolean register) {
        this.path = path;

        try {
            if(mode != 1 && !this.path.startsWith("file:///")) {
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
        this.resource.reset();
    }

    /**
     * Stops and releases the underlying resource.
     */
    public final void stop() {
        if(this.resource != null) {
            this.resource.release();
        }

    }
}
