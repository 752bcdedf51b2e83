package rm.com.audiowave;

//start R class
public final class R
{
    private R()
    {
    }

    //inner attr class
    public static final class attr
    {
        private attr()
        {
        }

        public final static int animateExpansion = 0x7f03002f;

        public final static int chunkHeight = 0x7f030086;

        public final static int chunkRadius = 0x7f030087;

        public final static int chunkSpacing = 0x7f030088;

        public final static int chunkWidth = 0x7f030089;

        public final static int minChunkHeight = 0x7f030192;

        public final static int progress = 0x7f0301ae;

        public final static int waveColor = 0x7f030251;
    }//end inner attr class, start inner styleable class
    public static final class styleable
    {
        private styleable()
        {
        }

        public final static int AudioWaveView_animateExpansion = 0;

        public final static int AudioWaveView_chunkHeight = 1;

        public final static int AudioWaveView_chunkRadius = 2;

        public final static int AudioWaveView_chunkSpacing = 3;

        public final static int AudioWaveView_chunkWidth = 4;

        public final static int AudioWaveView_minChunkHeight = 5;

        public final static int AudioWaveView_progress = 6;

        public final static int AudioWaveView_waveColor = 7;


        public static final int[] AudioWaveView =
                {
                        0x7f03002f, 0x7f030086, 0x7f030087, 0x7f030088,
                        0x7f030089, 0x7f030192, 0x7f0301ae, 0x7f030251
                };
    }}
