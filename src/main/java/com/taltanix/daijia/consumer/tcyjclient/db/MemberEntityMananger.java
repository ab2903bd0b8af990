/*
 * Looks up a Member row by memberID through a DroidParts EntityManager bound to the Member class.
 */
package com.taltanix.daijia.consumer.tcyjclient.db;

import android.content.Context;

import com.taltanix.daijia.consumer.tcyjclient.data.Member;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class MemberEntityMananger extends EntityManager<Member> {

    public MemberEntityMananger(Context ctx) {
        super(Member.class, ctx);
    }

    public Member findOne(Long memberID) {
        // Equality test on the memberID column; only the first matching row is returned.
        return readFirst(select().where("memberID", Is.EQUAL, memberID));
    }

}
