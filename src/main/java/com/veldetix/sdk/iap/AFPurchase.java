/*
 * Describes one purchase to log, built through the nested Builder. The Builder fills the fields;
 * on build it supplies a purchase date of now when none was given, and the user id read from
 * AFUserProfile. DiscountType.fromInteger turns a code back into its constant. toString renders
 * every field as JSON with Gson, the public flag included.
 */
package com.veldetix.sdk.iap;

import com.veldetix.ads.AFUserProfile;
import com.google.gson.Gson;

import java.util.Date;

/**
 * A purchase to log with VeldeTix.logPurchase, made with AFPurchase.Builder.
 */
public class AFPurchase {

	public enum Type {
		HARD_ITEM(1),
		SOFT_ITEM(2),
		;

		private final int type;
		Type(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}
	}

	public enum DiscountType {
		DISCOUNTED_TYPE_PRICE(1),
		DISCOUNT_TYPE_RATE(2),
		;

		private final int type;
		DiscountType(int type) {
			this.type = type;
		}

		/**
		 * Scans the constants for a matching code: 2 gives DISCOUNT_TYPE_RATE, while an unknown
		 * code such as 3 gives null, so callers must allow for it.
		 */
		public static DiscountType fromInteger(int type) {
			for (DiscountType discountType : DiscountType.values()) {
				if (discountType.type == type) {
					return discountType;
				}
			}
			return null;
		}
	}

	private Type currencyType;
	private String itemId;
	private String itemName;
	private double price;
	private String currencyCode;
	private String receipt;
	private Date purchaseDate;
	private String userId;
	private String actionToken;
	private String testToken;
	private DiscountType discountType;
	private double discountRate;
	/**
	 * True only when setPurchaseDate was called on the builder, even with null, in which case
	 * build still puts in the current time.
	 */
	public boolean isUserSetPurchaseTime = false;

	private AFPurchase(Type currencyType) {
		this.currencyType = currencyType;
	}

	public Type getCurrencyType() { return currencyType; }
	public String getItemId() { return itemId; }
	public String getItemName() { return itemName; }
	public double getPrice() { return price; }
	public String getCurrencyCode() { return currencyCode; }
	public String getReceipt() { return receipt; }
	public Date getPurchaseDate() { return purchaseDate; }
	public String getUserId() { return userId; }
	public String getActionToken() { return actionToken; }
	/**
	 * Action and test tokens and the discount fields can be set after build, unlike the fields
	 * that only the builder sets.
	 */
	public void setActionToken(String actionToken) { this.actionToken = actionToken; }
	public String getTestToken() { return testToken; }
	public void setTestToken(String testToken) { this.testToken = testToken; }
	public void setDiscountType(DiscountType discountType) { this.discountType = discountType; }
	public void setDiscountRate(double discountRate) { this.discountRate = discountRate; }

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	public static class Builder {
		private AFPurchase purchase;

		public Builder(Type type) {
			this.purchase = new AFPurchase(type);
		}

		public Builder setItemId(String itemId) {
			purchase.itemId = itemId;
			return this;
		}

		public Builder setItemName(String itemName) {
			purchase.itemName = itemName;
			return this;
		}

		public Builder setPrice(double price) {
			purchase.price = price;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			purchase.currencyCode = currencyCode;
			return this;
		}

		public Builder setReceipt(String receipt) {
			purchase.receipt = receipt;
			return this;
		}

		public Builder setPurchaseDate(Date purchaseDate) {
			purchase.purchaseDate = purchaseDate;
			purchase.isUserSetPurchaseTime = true;
			return this;
		}

		/**
		 * Returns the builder's single instance rather than a copy, so calling build twice yields
		 * the same object and later builder calls change it.
		 */
		public AFPurchase build() {
			if (purchase.purchaseDate == null) {
				purchase.purchaseDate = new Date();
			}
			// The user id is read here, not when the builder was created, so it reflects the
			// profile at build time.
			purchase.userId = AFUserProfile.getInstance().getUserId();
			return purchase;
		}
	}
}
