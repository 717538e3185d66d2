/*
 * Turns Folio model state into the JSON shape the JavaScript side expects and pushes incremental
 * changes to it. Subclasses call init to create the two signal handlers, then addFolioSignals per
 * folio so property changes and current-operation add/remove events reach onFolioChanged and
 * onFolioCurrentOperationsChanged; removeFolioSignals detaches the same handler instances. Native
 * property names are translated through FOLIO_PROP_NAME_MAP and values through getFolioJsonValue,
 * and the result goes to the subclass's sendFolioUpdate. getFolioJson builds a full snapshot with
 * the same two steps.
 */
package com.evlaria.vector.free01.jsapi;

import com.google.common.base.Strings;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.operation.BaseFolioDownload;
import com.evlaria.vector.free01.library.operation.FolioArchive;
import com.evlaria.vector.free01.library.operation.FolioPurchase;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.OperationOwner;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.PropertyChange;
import com.evlaria.vector.free01.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService
{
	/**
	 * Must run before addFolioSignals or removeFolioSignals, since both use the handler fields
	 * created here; calling it again replaces the instances, and removeFolioSignals then removes
	 * only the new ones.
	 */
	protected void init()
	{
		_folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
		{
			@Override
			public void onDispatch(List<PropertyChange<Folio>> changes)
			{
				onFolioChanged(changes);
			}
		};

		_folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>()
		{
			@Override
			public void onDispatch(List<Operation<?>> changes)
			{
				onFolioCurrentOperationsChanged(changes);
			}
		};
	}

	protected void onFolioChanged(List<PropertyChange<Folio>> changes)
	{
		try
		{
			JSONObject json = new JSONObject();

			//loop through all changed properties and insert them into the result.
			//track if state changing properties have changed
			boolean isStateChanged = false;
			// Every change in the batch is read against the first change's folio, so a batch is
			// expected to concern one folio.
			Folio folio = null;
			for (PropertyChange<Folio> change : changes)
			{
				if (folio == null)
				{
					folio = change.getChangedObject();
				}

				// Properties absent from the map give a null key and are left out, as are null
				// values. Example: a magazineTitle change with new value "Spring" writes title:
				// "Spring".
				String jsName = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());
				// For plain properties the new value is used as is, while computed ones such as
				// price or state ignore it and read the folio.
				Object value = getFolioJsonValue(folio, change.getPropertyName(), change.getNewValue());
				if (jsName != null && value != null)
				{
					json.put(jsName, value);
				}
				// State is recomputed once after the loop, from the folio itself, when any change
				// touches a property in FOLIO_STATE_PROPERTIES.
				isStateChanged = isStateChanged || FOLIO_STATE_PROPERTIES.contains(change.getPropertyName());

				// check if the entitlement type has been set
                if ("entitlementType".equals(change.getPropertyName()))
				{
					// The third-party flag derives from the entitlement type, so it is refreshed
					// with it; the null value makes getFolioJsonValue read the folio.
					json.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
				}
			}

			if (isStateChanged)
			{
				// May be null while an archive operation is running.
				Integer state = getFolioState(folio);

				json.put("state", state);
			}

			// Nothing is sent for an empty batch (folio stays null) or when no property produced a
			// JSON entry.
			if (folio != null && json.length() > 0)
			{
				sendFolioUpdate(json, folio);
			}
		}
		catch (JSONException e)
		{
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Sends the folio's complete set of current operation ids as currentTransactions, not only the
	 * ids in changes.
	 */
	protected void onFolioCurrentOperationsChanged(List<Operation<?>> changes)
	{
		// An empty list, or an owner that is not a Folio, sends nothing.
		if (changes.size() > 0)
		{
			//pull the owner out of the first one. They should all be related to the same folio.
			OperationOwner owner = changes.get(0).getOwner();
			if (owner instanceof Folio)
			{
				Folio folio = (Folio) owner;
				JSONArray currentTransactions = new JSONArray();
				for (Object opId : folio.getCurrentOperations().keySet())
				{
					currentTransactions.put(opId);
				}

				JSONObject current = new JSONObject();
				try
				{
					current.put("currentTransactions", currentTransactions);
					sendFolioUpdate(current, folio);
				}
				catch (JSONException ex)
				{
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
				}
			}
		}
	}

	protected void addFolioSignals(Folio folio)
	{
		if (null != folio)
		{
			folio.getChangedSignal().add(_folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
			folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
		}
	}

	/**
	 * Implemented by subclasses to deliver a partial folio JSON holding only the JavaScript-named
	 * keys that changed.
	 */
	protected abstract void sendFolioUpdate(JSONObject propertyChanges, Folio folio)
	        throws JSONException;

	protected void removeFolioSignals(Folio folio)
	{
		if (null != folio)
		{
			folio.getChangedSignal().remove(_folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
			folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
		}
	}

	/**
	 * Writes one entry per FOLIO_PROP_NAME_MAP key with a null value argument, so each value is
	 * read from the folio, plus type "Folio".
	 */
	protected JSONObject getFolioJson(Folio folio) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("type", "Folio");
		for (Map.Entry<String, String> propEntry : FOLIO_PROP_NAME_MAP.entrySet())
		{
			Object value = getFolioJsonValue(folio, propEntry.getKey(), null);
			json.put(propEntry.getValue(), value);
		}
		return json;
	}

	/**
	 * A free folio gives "noChargeStore", any other "appleStore"; this string is sent as broker in
	 * place of the isFree boolean.
	 */
	protected String getFolioBroker(Folio folio)
	{
		return folio.isFree() ? "noChargeStore" : "appleStore";
	}

	/**
	 * A running download operation gives 201 and a purchase 101; with no operation or any other
	 * type, the checks below give installed 1000, downloadable 200, purchasable 100, else 50.
	 * Example: an installed folio that is downloading returns 201, not 1000. A running archive
	 * returns null instead of a code.
	 */
	protected Integer getFolioState(Folio folio)
	{
		Integer state = 0;

		// if an operation is currently changing the folio's state show that state
		@SuppressWarnings("rawtypes")
		Operation op = folio.getCurrentStateChangingOperation();
		if (op != null)
		{
			if (op instanceof BaseFolioDownload)
			{
				// downloading
				state = 201;
			}
			else if (op instanceof FolioPurchase)
			{
				// purchasing
				state = 101;
			}
			else if (op instanceof FolioArchive)
			{
				// archiving has no state of its own
				return null;
			}
		}

		// if nothing changed above, just figure out what it is based on the folio properties
		if (state == 0)
		{
			if (folio.isInstalled())
			{
				state = 1000;
			}
			else if (folio.canDownload())
			{
				state = 200;
			}
			else if (folio.canPurchase())
			{
				state = 100;
			}
			else
			{
				// can neither be purchased nor downloaded
				state = 50;
			}
		}

		return state;
	}

	protected int getFolioEntitlementType(Folio folio)
	{
		int entitlementType = 0;
		String et = folio.getEntitlementType();
		// Known strings map to 1 to 5 (free, receipt, subscription, integrator, promotion) and an
		// unknown non-empty string gives 0; only a null or empty type falls back to isFree, giving
		// 1 for a free folio and 0 otherwise.
		if (!Strings.isNullOrEmpty(et))
		{
			if (et.equals("free"))
			{
				entitlementType = 1;
			}
			else if (et.equals("receipt"))
			{
				entitlementType = 2;
			}
			else if (et.equals("subscription"))
			{
				entitlementType = 3;
			}
			else if (et.equals("integrator"))
			{
				entitlementType = 4;
			}
			else if (et.equals("promotion"))
			{
				entitlementType = 5;
			}
		}
		else if (folio.isFree())
		{
			//if no entitlement type but marked free, return free.
			entitlementType = 1;
		}
		return entitlementType;
	}

	protected String getFolioPrice(Folio folio)
	{
		String price;
		if (folio.isFree())
		{
			// Free folios show the localized free text from resources rather than their stored
			// price.
			price = MainApplication.getAppContext().getResources().getString(R.string.folio_free_text);
		}
		else
		{
			price = folio.getPrice();
		}
		return price;
	}

	/**
	 * Resolves one native property: a plain property keeps a non-null value and reads the folio
	 * for null, while hasSections, isFree, price, entitlementType, state, currentTransactions and
	 * isThirdPartyEntitled ignore value. Unknown names return null.
	 */
	protected Object getFolioJsonValue(Folio folio, String propName, Object value)
	{
		if (propName.equals("id"))
		{
			if (value == null)
			{
				value = folio.getId();
			}
		}
		else if (propName.equals("downloadSize"))
		{
			if (value == null)
			{
				value = folio.getDownloadSize();
			}
		}
		else if (propName.equals("magazineTitle"))
		{
			if (value == null)
			{
				value = folio.getMagazineTitle();
			}
		}
		else if (propName.equals("canDownload"))
		{
			if (value == null)
			{
				value = folio.canDownload();
			}
		}
		else if (propName.equals("isViewable"))
		{
			if (value == null)
			{
				value = folio.isViewable();
			}
		}
		else if (propName.equals("canArchive"))
		{
			if (value == null)
			{
				value = folio.canArchive();
			}
		}
		else if (propName.equals("canUpdate"))
		{
			if (value == null)
			{
				value = folio.canUpdate();
			}
		}
		else if (propName.equals("canPurchase"))
		{
			if (value == null)
			{
				value = folio.canPurchase();
			}
		}
		else if (propName.equals("productId"))
		{
			if (value == null)
			{
				value = folio.getProductId();
			}
		}
		else if (propName.equals("folioNumber"))
		{
			if (value == null)
			{
				value = folio.getFolioNumber();
			}
		}
		else if (propName.equals("date"))
		{
			// Dates are sent as epoch milliseconds; a null or non-Date value falls back to the
			// folio's own date, or null if it has none. Example: a Date 1000 ms after the epoch
			// becomes 1000.
			if (value != null && value instanceof Date)
			{
				value = ((Date) value).getTime();
			}
			else
			{
				value = folio.getDate() != null ? folio.getDate().getTime() : null;
			}
		}
		else if (propName.equals("description"))
		{
			if (value == null)
			{
				value = folio.getDescription();
			}
		}
		else if (propName.equals("filter"))
		{
			if (value == null)
			{
				value = folio.getFilter();
			}
		}
		else if (propName.equals("targetDimensions"))
		{
			if (value == null)
			{
				value = folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString();
			}
		}
		else if (propName.equals("isCompatible"))
		{
			if (value == null)
			{
				value = folio.isCompatible();
			}
		}
		else if (propName.equals("hasSections"))
		{
			// sections are not supported
			value = false;
		}
		else if (propName.equals("isFree"))
		{
			value = getFolioBroker(folio);
		}
		else if (propName.equals("price"))
		{
			value = getFolioPrice(folio);
		}
		else if (propName.equals("entitlementType"))
		{
			value = getFolioEntitlementType(folio);
		}
		else if (propName.equals("state"))
		{
			value = getFolioState(folio);
		}
		else if (propName.equals("currentTransactions"))
		{
			// Built from the keys of the folio's current operations map, as in
			// onFolioCurrentOperationsChanged.
			JSONArray currentTransactions = new JSONArray();
			value = currentTransactions;
			for (Object opId : folio.getCurrentOperations().keySet())
			{
				currentTransactions.put(opId);
			}
		}
		else if (propName.equals("isThirdPartyEntitled"))
		{
			// True only when the entitlement type is exactly "integrator"; a null type gives
			// false.
			value = "integrator".equals(folio.getEntitlementType());
		}
		else if (propName.equals("storeDescription"))
		{
			if (value == null)
			{
				value = folio.getStoreDescription();
			}
		}
		else
		{
			value = null;
		}
		return value;
	}

	private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;

	private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

	/**
	 * Native properties whose change makes onFolioChanged resend the computed state.
	 */
	protected final static List<String> FOLIO_STATE_PROPERTIES = Arrays.asList("currentStateChangingOperation",
	                                                                           "isInstalled",
	                                                                           "canDownload",
	                                                                           "canPurchase");
	/**
	 * Native property name to JavaScript key. Several are renamed, e.g. canDownload to
	 * isDownloadable and storeDescription to description, while description itself goes to
	 * folioDescription.
	 */
	protected final static Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>()
	{
		{
			this.put("id", "id");
			this.put("downloadSize", "downloadSize");
			this.put("magazineTitle", "title");
			this.put("canDownload", "isDownloadable");
			this.put("isViewable", "isViewable");
			this.put("canArchive", "isArchivable");
			this.put("canUpdate", "isUpdatable");
			this.put("productId", "productId");
			this.put("folioNumber", "folioNumber");
			this.put("date", "publicationDate");
			this.put("description", "folioDescription");
			this.put("price", "price");
			this.put("filter", "filter");
			this.put("targetDimensions", "targetDimensions");
			this.put("canPurchase", "isPurchasable");
			this.put("entitlementType", "entitlementType");
			this.put("hasSections", "hasSections");
			this.put("isFree", "broker");
			this.put("isCompatible", "isCompatible");
			this.put("state", "state");
			this.put("currentTransactions", "currentTransactions");
			this.put("isThirdPartyEntitled", "isThirdPartyEntitled");
			this.put("storeDescription", "description");
		}
	};
}
