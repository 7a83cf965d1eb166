/*
 * Holds reminder data that can be passed between Android components as a Parcelable. writeToParcel
 * writes five strings, and CREATOR reads them back into a new instance.
 */
package com.dortalin.android_web.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class RemindVo implements Parcelable {
	private String remindType;// 提醒类型
	private String remindCode;// 提醒代号
	private String title;
	private String moduleAdr;
	private String detailAdr;
	private long remindId;

	public void setRemindType(String remindType) {
		this.remindType = remindType;
	}

	public String getRemindType() {
		return remindType;
	}

	public void setRemindCode(String remindCode) {
		this.remindCode = remindCode;
	}

	public String getRemindCode() {
		return remindCode;
	}

	public void setRemindTitle(String title) {
		this.title = title;
	}

	public String getRemindTitle() {
		return title;
	}

	public void setRemindModuleAdr(String moduleAdr) {
		this.moduleAdr = moduleAdr;
	}

	public String getRemindModuleAdr() {
		return moduleAdr;
	}

	public void setRemindDetailAdr(String detailAdr) {
		this.detailAdr = detailAdr;
	}

	public String getRemindDetailAdr() {
		return detailAdr;
	}

	public void setRemindId(long remindId) {
		this.remindId = remindId;
	}

	public long getRemindId() {
		return remindId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The five strings are written in a fixed order; createFromParcel must read them back in
		// exactly this order.
		dest.writeString(remindType);
		dest.writeString(remindCode);
		dest.writeString(title);
		dest.writeString(moduleAdr);
		dest.writeString(detailAdr);
	}

	public static final Parcelable.Creator<RemindVo> CREATOR = new Parcelable.Creator<RemindVo>() {
		// 实现从source中创建出类的实例的功能
		@Override
		public RemindVo createFromParcel(Parcel source) {
			RemindVo rv = new RemindVo();
			// The read order mirrors writeToParcel, since a Parcel stores values by position and
			// not by name.
			rv.remindType = source.readString();
			rv.remindCode = source.readString();
			rv.title = source.readString();
			rv.moduleAdr = source.readString();
			rv.detailAdr = source.readString();
			return rv;
		}

		// 创建指定个数的RemindVo数组
		@Override
		public RemindVo[] newArray(int size) {
			// Each slot of the returned array is null until it is filled.
			return new RemindVo[size];
		}
	};
}
