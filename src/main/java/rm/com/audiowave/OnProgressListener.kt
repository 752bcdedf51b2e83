package rm.com.audiowave

/**
 * Told about the wave's progress, in percent from 0 to 100: when a touch starts and ends on the
 * wave, and on every change, with byUser true while the change comes from a touch.
 */
interface OnProgressListener {
    fun onStartTracking(progress: Float)
    fun onStopTracking(progress: Float)
    /**
     * Called on whichever thread set the progress, which may not be the main thread.
     */
    fun onProgressChanged(progress: Float, byUser: Boolean)
}
