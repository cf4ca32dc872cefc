/*
 * Lists the field keys that can be carried into the supplier quote detail page, in bid and rebm
 * variants, plus the step keys of the project progress chart. Each call returns a new array, so a
 * caller can change its copy without affecting later calls.
 */
package kd.scm.bid.common.constant.entity;

/**
 * 开标供应商报价明细（二级页面 entryentity）可带入的字段
 */
public class BidOpenSupplierDetailConstant {

	/**
	 * 从开标单 supplierdetail 带入的字段（含报价）
	 */
	public static String[] moreFieldKeys() {
		// The first five keys are the no-quote set; the rest add tax and price fields.
		return new String[] { "purentryproject", "purentrycontent", "materialid", "materialdes", "qty", "taxrate",
				"inclutaxprice", "inclutaxamount", "excepttaxamount", "costrate", "taxamount", "bd_taxrate" };
	}

	/**
	 * 从立项标段明细带入的字段（无报价）
	 */
	public static String[] lessFieldKeys() {
		return new String[] { "purentryproject", "purentrycontent", "materialid", "materialdes", "qty" };
	}

	/**
	 * 地产招采：另带工程量清单与资源项
	 */
	public static String[] rebmMoreFieldKeys() {
		// The full bid set, followed by listnumber, listname and resourceitem.
		return new String[] { "purentryproject", "purentrycontent", "materialid", "materialdes", "qty", "taxrate",
				"inclutaxprice", "inclutaxamount", "excepttaxamount", "costrate", "taxamount", "bd_taxrate",
				"listnumber", "listname", "resourceitem" };
	}

	/**
	 * The bid no-quote set plus the same three rebm fields.
	 */
	public static String[] rebmLessFieldKeys() {
		return new String[] { "purentryproject", "purentrycontent", "materialid", "materialdes", "qty",
				"listnumber", "listname", "resourceitem" };
	}

	/**
	 * 项目进度图的环节标识：招标立项、供方入围、标书编制、标底编制、发标、招标答疑、答疑、开标、评标、商务谈判、定标
	 */
	public static String[] bidProjectProcessKeys() {
		// Eleven keys, in the order the chart shows the steps.
		return new String[] { "zblx", "gfrw", "bsbz", "bdbz", "fb", "zbjd", "dy", "kb", "pb", "swtp", "db" };
	}
}
