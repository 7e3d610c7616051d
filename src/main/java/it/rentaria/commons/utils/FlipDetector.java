/*
 * Detects the device being turned over by watching the z axis of the accelerometer, and notifies a
 * listener once. start registers for accelerometer events, and onSensorChanged sorts each reading
 * as face up, face down or neither. handleDeviceOrientationChange remembers the first definite
 * side; when it sees the other side, it stops the detector and calls the listener. After a flip,
 * or after a failure in start, all state is cleared, so start must be called again to detect
 * another flip.
 */
package it.rentaria.commons.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class FlipDetector implements SensorEventListener
{
    private SensorManager mSensorManager = null;
    private Sensor mAccelerometerSensor = null;
    private FlipDetectorListener mListener = null;
    /**
     * The first definite orientation seen since start, or null until a face-up or face-down
     * reading arrives.
     */
    private DeviceOrientation mDeviceOrientation = null;

    private enum DeviceOrientation
    {
        UNDEFINED,
        FACE_UP,
        FACE_DOWN
    }

    public interface FlipDetectorListener
    {
        void onDeviceFlipped();
    }

    /**
     * Calling start while active resets the detector, so the first reading afterwards sets the new
     * reference side. If there is no sensor service or no accelerometer, the detector stays
     * inactive and the listener is never called.
     */
    public synchronized void start(final Context context,
                                   final FlipDetectorListener listener)
    {
        try
        {
            // always stop
            stop();
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            if( mSensorManager != null )
            {
                List<Sensor> accelerometerSensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                if(accelerometerSensors != null &&
                        accelerometerSensors.size() > 0 )
                {
                    // The first accelerometer in the list is used, and SENSOR_DELAY_GAME asks for
                    // a fairly fast event rate.
                    mAccelerometerSensor = accelerometerSensors.get(0);
                    mSensorManager.registerListener(this,
                                                    mAccelerometerSensor,
                                                    SensorManager.SENSOR_DELAY_GAME);
                }
                else
                {
                    Logger.loge(this, "start():unable to get mAccelerometerSensor");
                }
            }

            if(mSensorManager != null &&
                    mAccelerometerSensor != null )
            {
                mListener = listener;
                Logger.logd(this, "start(): mAccelerometerSensor started");
                return;
            }
        }
        catch (Exception ex)
        {
            Logger.loge(this, "start():%s", StackTraceUtil.printStackTrace(ex));
        }

        // something went wrong, safe dispose
        mSensorManager = null;
        mAccelerometerSensor = null;
        mListener = null;
        mDeviceOrientation = null;
        Logger.loge(this, "start(): mAccelerometerSensor NOT started");
    }

    /**
     * Can be called when not started: the listener is unregistered only when a sensor is present,
     * and all fields are reset either way.
     */
    public synchronized void stop()
    {
        try
        {
            if( mAccelerometerSensor != null )
                mSensorManager.unregisterListener(this);
            mAccelerometerSensor = null;
            mSensorManager = null;
        }
        catch (Exception ex)
        {
            Logger.loge(this, "stop():%s", StackTraceUtil.printStackTrace(ex));
        }

        mAccelerometerSensor = null;
        mSensorManager = null;
        mListener = null;
        mDeviceOrientation = null;
        Logger.logd(this, "start(): mAccelerometerSensor stopped");
    }

    /**
     * True only between a successful start and the next stop or flip.
     */
    public synchronized boolean isActive()
    {
        return (mAccelerometerSensor != null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {
        // do nothing!
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        try
        {
            // Events that arrive after stop are ignored because the sensor reference has been
            // cleared.
            if( mAccelerometerSensor != null )
            {
                if( sensorEvent.sensor.getType() == mAccelerometerSensor.getType() &&
                        sensorEvent.values.length > 0)
                {
                    // values[2] is the z axis in m/s²; a device lying flat face up reads about
                    // +9.8, and face down about -9.8. Example: 9.6 gives FACE_UP, -9.5 gives
                    // FACE_DOWN, and 4.0 while tilted gives UNDEFINED.
                    final float value = sensorEvent.values[2];
                    // The bounds are exclusive, so a reading of exactly 7 or 10 counts as
                    // UNDEFINED.
                    if(value > 7 && value < 10)
                        handleDeviceOrientationChange(DeviceOrientation.FACE_UP);
                    else if(value > -10 && value < -7)
                        handleDeviceOrientationChange(DeviceOrientation.FACE_DOWN);
                    else
                        handleDeviceOrientationChange(DeviceOrientation.UNDEFINED);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.loge(this, "onSensorChanged():%s", StackTraceUtil.printStackTrace(ex));
        }
    }

    /**
     * UNDEFINED readings change nothing, so the device may pass through any tilt between the two
     * sides; only face up followed by face down, or the reverse, counts as a flip.
     */
    private void handleDeviceOrientationChange(final DeviceOrientation orientation)
    {
        try
        {
            switch (orientation)
            {
                case FACE_DOWN:
                case FACE_UP:
                    // The first definite side becomes the reference, whichever side it is.
                    if( mDeviceOrientation == null )
                    {
                        mDeviceOrientation = orientation;
                        Logger.logd(this,
                                    "handleDeviceOrientationChange():mDeviceOrientation(%s)",
                                    orientation);
                    }
                    else
                    {
                        if( mDeviceOrientation != orientation )
                        {
                            Logger.logd(this, "handleDeviceOrientationChange():device flipped");
                            // Cleared and stopped before notifying, so that a late sensor event
                            // cannot notify twice and a start() from the callback is kept.
                            final FlipDetectorListener listener = mListener;
                            mListener = null;

                            stop();
                            if( listener != null )
                            {
                                listener.onDeviceFlipped();
                            }
                        }
                    }
                    break;

                default:
                    // do nothing
                    break;
            }
        }
        catch (Exception ex)
        {
            Logger.loge(this, "handleDeviceOrientationChange():%s", StackTraceUtil.printStackTrace(ex));
        }
    }
}
