/*
 * Droidparts entity in the member table. fromJson builds it field by field from one JSON object,
 * and that result is what gets stored and read back.
 */
package com.taltanix.daijia.consumer.tcyjclient.data;

import android.content.Context;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.json.JSONObject;

/**
 * The logged-in member as memberInfo returns it, stored through MemberEntityMananger. Text values
 * are read with optString, so a JSON null arrives as the text "null", which the screens skip.
 */
@Table(name = "member")
public class Member extends Entity {

    @Column
    public long memberID;
    @Column(nullable = true)
    public String memberName;
    @Column(nullable = true)
    public String memberGender;
    @Column(nullable = true)
    public String memberHead;
    @Column(nullable = true)
    public String memberType;
    @Column
    public boolean memberCanSign;
    @Column(nullable = true)
    public String memberBalance;
    @Column(nullable = true)
    public String memberCoupon;
    @Column(nullable = true)
    public String phone;

    /**
     * jo must not be null, because its methods are called on it directly. A missing key never
     * throws; it only leaves that field at its default.
     */
    public static Member fromJson(JSONObject jo, Context ctx) {
        Member member = new Member();
        // optLong gives 0 for a missing or unparsable memberID, so the member still builds but
        // carries no real id.
        member.memberID = jo.optLong("memberID");
        member.memberName = jo.optString("memberName");
        member.memberGender = jo.optString("memberGender");
        member.memberHead = jo.optString("memberHead");
        member.memberType = jo.optString("memberType");
        member.memberCanSign = jo.optBoolean("memberCanSign");
        member.memberBalance = jo.optString("memberBalance");
        member.memberCoupon = jo.optString("memberCoupon");
        member.phone = jo.optString("phone");
        return member;
    }
}
