/*
 * Keeps the process-wide registry of discovered renderers and media servers in static lists, along
 * with the IDs of the renderer and server currently being controlled, and fans out add and remove
 * events. Registry methods are synchronized on the class; the listener methods lock the listener
 * list instead. Setting a current device also pushes the ID to the native layer through ZalreNex
 * when the stack is running.
 */
package com.zalrenex.impl;

import android.text.TextUtils;

import com.zalrenex.ZalreNex;
import com.zalrenex.interfaces.UpnpListener;
import com.zalrenex.model.Device;
import com.zalrenex.model.MediaServerDevice;

import java.util.ArrayList;
import java.util.List;

public class UPnPDeviceManager
{

    /**
     * Cleared by remove when that renderer goes away; compared case-insensitively.
     */
    private static String currentDevice;// 当前正在控制的设备

    /**
     * Cleared by removeMediaServer when the matching server is removed.
     */
    private static String currentDmsDevice;// 当前正在控制的MediaServer的设备

    /**
     * Renderers, at most one per ID and, through add, one per name.
     */
    private static ArrayList<Device> renderDevices = new ArrayList<Device>();
    /**
     * Media servers, at most one per ID; public, so outside code can read or change it without the
     * class lock.
     */
    public static ArrayList<MediaServerDevice> mediaServerDevices = new ArrayList<MediaServerDevice>();
    private static List<UpnpListener> m_listeners = new ArrayList<UpnpListener>();

    /**
     * Returns null for an out-of-range index rather than throwing; for example, with two
     * renderers, index 2 or -1 gives null.
     */
    public static synchronized Device getDeviceByIndex(int location)
    {
        if (renderDevices == null)
        {
            return null;
        }
        return location >= 0 && location < renderDevices.size() ? renderDevices
                .get(location) : null;
    }

    public static synchronized int getDeviceCount()
    {
        return renderDevices == null ? 0 : renderDevices.size();
    }

    /**
     * Matches the ID case-insensitively; a null or empty ID returns null without scanning.
     */
    public static synchronized Device getDevice(String deviceId)
    {
        if (!TextUtils.isEmpty(deviceId))
        {
            for (Device device : renderDevices)
            {
                if (deviceId.equalsIgnoreCase(device.id))
                {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * 通过name获得设备
     * 
     * @param name
     * @return
     */
    public static synchronized Device getDeviceByName(String name)
    {
        if (!TextUtils.isEmpty(name))
        {
            for (Device device : renderDevices)
            {
                if (name.equalsIgnoreCase(device.name))
                {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * Ignores a device whose ID is already known; otherwise any renderer with the same name
     * (case-insensitive) is replaced. For example, with {id A, name TV} stored, adding {id B, name
     * tv} removes A and appends B, while adding {id A, name X} changes nothing.
     */
    static synchronized void add(Device device)
    {
        if (getDevice(device.id) == null)
        {
            // 去掉相同名称的设备
            if (getDeviceByName(device.name) != null)
            {
                renderDevices.remove(getDeviceByName(device.name));
            }

            renderDevices.add(device);
        }
    }

    /**
     * Removing an unknown ID still clears currentDevice if it matches that ID.
     */
    static synchronized void remove(String deviceId)
    {
        Device device = getDevice(deviceId);

        if (device != null)
        {
            renderDevices.remove(device);
        }

        if (currentDevice != null && currentDevice.equalsIgnoreCase(deviceId))
        {
            currentDevice = null;
        }
    }

    // mediaServer

    public static synchronized MediaServerDevice getMediaServer(String deviceId)
    {
        if (!TextUtils.isEmpty(deviceId))
        {
            for (MediaServerDevice device : mediaServerDevices)
            {
                if (deviceId.equalsIgnoreCase(device.id))
                {
                    return device;
                }
            }
        }

        return null;
    }

    public static synchronized void addMediaServer(
            MediaServerDevice mediaServerDevice)
    {
        if (getMediaServer(mediaServerDevice.id) == null)
        {
            mediaServerDevices.add(mediaServerDevice);
        }
    }

    /**
     * Clears the current server ID before the list lookup, comparing case-insensitively, so it is
     * reset even when the server was never listed.
     */
    public static synchronized void removeMediaServer(String deviceId)
    {
        if (deviceId != null && currentDmsDevice != null
                && deviceId.compareToIgnoreCase(currentDmsDevice) == 0)
        {
            currentDmsDevice = null;
        }

        MediaServerDevice device = getMediaServer(deviceId);

        if (device != null)
        {
            mediaServerDevices.remove(device);
        }
    }

    /**
     * Duplicates are ignored; the list lock makes the check and the add atomic.
     */
    public static void addUpnpListener(UpnpListener uPnPSearchListener)
    {
        synchronized (m_listeners)
        {
            if (!m_listeners.contains(uPnPSearchListener))
            {
                m_listeners.add(uPnPSearchListener);
            }
        }
    }

    public static void removeListener(UpnpListener uPnPSearchListener)
    {
        synchronized (m_listeners)
        {
            if (m_listeners.contains(uPnPSearchListener))
            {
                m_listeners.remove(uPnPSearchListener);
            }
        }
    }

    /**
     * Calls registered listeners in registration order while holding the list lock, then calls the
     * single event listener held by ZalreNex if one is set; both receive the same Device object.
     */
    public static void fireDeviceAddedEvent(Device device)
    {
        synchronized (m_listeners)
        {
            for (UpnpListener typedListener : m_listeners)
            {
                typedListener.onDeviceAdded(device);
            }
        }

        if (ZalreNex.get().getEventListener() != null)
        {
            ZalreNex.get().getEventListener().onDeviceAdded(device);
        }
    }

    /**
     * Same order as fireDeviceAddedEvent: registered listeners first, then the ZalreNex event
     * listener.
     */
    public static void fireDeviceRemovedEvent(Device device)
    {
        synchronized (m_listeners)
        {
            for (UpnpListener typedListener : m_listeners)
            {
                typedListener.onDeviceRemoved(device);
            }
        }

        if (ZalreNex.get().getEventListener() != null)
        {
            ZalreNex.get().getEventListener().onDeviceRemoved(device);
        }
    }

    /**
     * 返回当前正在控制的设备
     * 
     * @return
     */
    public static String getCurrentDevice()
    {
        return currentDevice;
    }

    /**
     * 设置当前控制设备
     * 
     * @param deviceId
     */
    public static void setCurrentDevice(String deviceId)
    {
        currentDevice = deviceId;

        // The ID is stored even when unknown, but it reaches the native layer only if it names a
        // registered renderer and the stack is running; a null ID just clears the field.
        if (currentDevice != null && getDevice(currentDevice) != null
                && getDevice(currentDevice).id != null
                && ZalreNex.get().isRunning())
        {
            ZalreNex.get().getUpnp().SetCurrentDmr(deviceId);
        }
    }

    /**
     * 返回当前正在控制的MediaServer设备
     * 
     * @return
     */
    public static String getCurrentDmsDevice()
    {
        return currentDmsDevice;
    }

    /**
     * 设置当前控制的MediaServer设备
     * 
     * @param deviceId
     */
    public static void setCurrentDmsDevice(String deviceId)
    {
        currentDmsDevice = deviceId;
        
        // Unlike setCurrentDevice, the ID is forwarded without checking the server list, and that
        // includes null.
        if(ZalreNex.get().isRunning())
        {
            ZalreNex.get().getUpnp().SetCurrentDms(currentDmsDevice);  
        }
    }
}
