/*
 * A plain bean for one partner user and the supplier they belong to, with a getter and setter for
 * each field. Name and user name are separate fields. The enable state is kept as text.
 */
package kd.scm.bid.formplugin.verification;

/**
 * 供应商用户核查：一个合作伙伴用户及其所属供应商（以 JSON 在表单间传递）
 */
public class VerificationSupplierEntity {

	/** 供应商 id */
	private Long supplierId;
	/** 供应商名称 */
	private String supplierName;
	/** 用户 id */
	private Long userId;
	/** 商务伙伴 id */
	private Long bizPartnerId;
	/** 用户姓名 */
	private String name;
	/** 用户名 */
	private String userName;
	/** 手机 */
	private String phone;
	/** 邮箱 */
	private String email;
	/** 启用状态 */
	private String enable;

	/**
	 * Ids are Long wrappers, so an id that is never set stays null rather than 0.
	 */
	public Long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(Long supplierId) {
		this.supplierId = supplierId;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getBizPartnerId() {
		return bizPartnerId;
	}

	public void setBizPartnerId(Long bizPartnerId) {
		this.bizPartnerId = bizPartnerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}
}
