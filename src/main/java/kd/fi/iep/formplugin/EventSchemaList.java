/*
 * A list plugin for event execution schemes that cancels opening without the PRO_IEP license,
 * swaps in EventSchemaListDataProvider for its rows, and checks the license again whenever filters
 * are set.
 */
package kd.fi.iep.formplugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class EventSchemaList extends AbstractListPlugin {


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
		if(!result.getHasLicense() ) {
			e.setCancel(Boolean.TRUE);
			e.setCancelMessage(result.getMsg());
			e.setCancelFormShowParameter(result.getCancelFormShowParameter());
		}
		else {
			super.preOpenForm(e);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new EventSchemaListDataProvider());
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The check repeats on every filter pass, which also covers refreshes after opening;
		// without a license the message is shown, and a 1 != 1 condition that no row can meet
		// empties the list.
		LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_IEP");
		if(!result.getHasLicense() ) {
			this.getView().showMessage(result.getMsg());
			e.getQFilters().add(new QFilter("1","!=","1"));
		}
	}

}
