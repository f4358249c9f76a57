package hr.garrolin.roomlab;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin receiver. As device owner, Room Lab pins its HomeActivity as the preferred Home.
 */
public class LabAdmin extends DeviceAdminReceiver {}
