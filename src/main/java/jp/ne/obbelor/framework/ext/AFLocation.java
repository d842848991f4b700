/*
 * Bridges Android location updates to a native object identified by the address string passed in,
 * forwarding each fix and each failure or disabled state through native callbacks. The constructor
 * picks a provider once. requestServicesEnabling and startUpdatingLocation both check that this
 * provider is enabled, and the former offers the system settings screen when it is not.
 * stopUpdatingLocation detaches this listener.
 */
package jp.ne.obbelor.framework.ext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import jp.ne.obbelor.ambfw.R;
import jp.ne.obbelor.amblib.AMBApplication;
import jp.ne.obbelor.framework.helper.AFUiHandler;
import jp.ne.obbelor.framework.helper.AFUtil;

public class AFLocation implements LocationListener
{
	private final String _nativeAddr;

	private Context _context;
	private LocationManager _manager;
	private String _provider;

	/**
	 * constructor
	 */
	public AFLocation(String nativeAddr)
	{
		_nativeAddr = nativeAddr;

		_context = AMBApplication.getCurrActivity();
		_manager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setAltitudeRequired(false);

		// With enabledOnly true, null means no matching provider is enabled; the network provider
		// is the fallback, so _provider is never null afterwards.
		_provider = _manager.getBestProvider(criteria, true);
		if (_provider == null)
		{
			AFUtil.logDebug("Bad provider");
			_provider = LocationManager.NETWORK_PROVIDER;
		}

		AFUtil.logDebug("Location provider: " + _provider);
	}

	/**
	 * requestServicesEnabling
	 */
	public boolean requestServicesEnabling()
	{
		// The result reflects only the state at call time; turning the provider on later from the
		// settings screen does not change this return value.
		boolean ok = _manager.isProviderEnabled(_provider);

		if (!ok)
		{
			new AFUiHandler()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
					dialog.setTitle(_context.getString(R.string.locationAlertTitle));
					dialog.setMessage(_context.getString(R.string.locationAlertMsg));
					dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							_context.startActivity(intent);
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Declining is reported the same way as a provider being disabled
							// while updates run.
							locationServicesDisabled(_nativeAddr);
						}
					});
					dialog.show();
				}
			}.post();
		}

		return ok;
	}

	/**
	 * startUpdatingLocation
	 */
	public void startUpdatingLocation()
	{
		if (_manager.isProviderEnabled(_provider))
		{
			new AFUiHandler()
			{
				@Override
				public void run()
				{
					// Updates are requested with a minimum interval of 500 ms and a minimum
					// distance of 0.1 m, and are delivered to onLocationChanged below.
					_manager.requestLocationUpdates(_provider, 500, 0.1f, AFLocation.this);
				}
			}.post();
		}
		else
		{
			locationServicesDisabled(_nativeAddr);
		}
	}

	/**
	 * stopUpdatingLocation
	 */
	public void stopUpdatingLocation()
	{
		_manager.removeUpdates(this);
	}

	/**
	 * LocationListener interface
	 */

	@Override
	public void onLocationChanged(Location location)
	{
		locationUpdate(
			_nativeAddr,
			location.getLatitude(),
			location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// Both OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE count as failures; the message carries
		// the provider and the raw status, e.g. "<onStatusChanged> gps, 1".
		if (status != LocationProvider.AVAILABLE)
		{
			locationServicesFail(_nativeAddr, "<onStatusChanged> " + provider + ", " + status);
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		AFUtil.logDebug("onProviderEnabled: " + provider);
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		locationServicesDisabled(_nativeAddr);
	}

	private native void locationUpdate(
			String nativeAddr,
			double lat,
			double lng);

	private native void locationServicesFail(
			String nativeAddr,
			String error);

	private native void locationServicesDisabled(String nativeAddr);
}
