// Stand-in for the Kingdee Cosmic platform (kd.bos): written from what the plug-ins in src/ call.
package kd.bos.entity.qing;

/** A form plug-in that gives Qing analysis its data: what the data is, then its rows page by page. */
public interface IQingDataProvider {

	QingMeta getMeta(String pageId);

	QingData getData(String pageId, int startRow, int limit);
}
