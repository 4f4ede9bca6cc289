/*
 * Holds a contact's phone, nickname and avatar, plus an index letter set later, and orders users
 * by that letter with "#" first, "@" last and everything else in string order.
 */
package com.belveria.utils;

public class BelveRiaUser implements Comparable<BelveRiaUser>{

		/**
		 * Not set by the constructor; setFirstCase must run before sorting, since compareTo calls
		 * equals on it.
		 */
		private String first;
		
		private String phone;
		private String nickName;
		private String avatar;

		public BelveRiaUser(String phone,String nickName,String avatar){
			this.phone = phone;
			this.nickName = nickName;
			this.avatar = avatar;
		}
		
		public String getPhone(){
			return phone;
		}
		public String getNickName(){
			return nickName;
		}
		public String getAvatar(){
			return avatar;
		}
		
		public void setFirstCase(String first){
			this.first = first;
		}
		
		public String getFirstCase(){
			return first;
		}
		
		@Override
		public String toString() {
			return	"名字为"+ getNickName() + "手机号" + getPhone() + "头像" + getAvatar()+"首字母"+getFirstCase();
		}
		
		@Override
		public int compareTo(BelveRiaUser other) {
			if (this.getFirstCase().equals(other.getFirstCase()))
				return 0;
			else if (this.getFirstCase().equals("#") || other.getFirstCase().equals("@"))
				return -1;
			else if (this.getFirstCase().equals("@") || other.getFirstCase().equals("#"))
				return 1;
			else
				return this.getFirstCase().compareTo(other.getFirstCase());
		}
		
}
