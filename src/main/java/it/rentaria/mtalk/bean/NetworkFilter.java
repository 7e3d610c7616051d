/*
 * Three network filter choices, each overriding getLabel to return its localized string from the
 * application resources.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.mtalk.R;

public enum NetworkFilter {
	ALL {
		@Override
		public String getLabel() {
			return Application.getInstance().getString(R.string.network_filter_all);
		}
	},

	DATA_CONNECTION_ONLY {
		@Override
		public String getLabel() {
			return Application.getInstance().getString(R.string.network_filter_data_connection);
		}
	},

	WIFI_ONLY {
		@Override
		public String getLabel() {
			return Application.getInstance().getString(R.string.network_filter_wifi);
		}
	};

	/**
	 * Reached only by a constant that doesn't override getLabel; each of the three constants does
	 * override it.
	 */
	public String getLabel() {
		throw new AssertionError();
	}
}
