/*
 * Adds three users and checks that only two are kept, oldest first. It then edits the second
 * user's name, phone and PIN by id and deletes the first.
 */
package com.evlafen.secureas.db;

import static org.junit.Assert.assertEquals;

import com.evlafen.secureas.AppTest;
import com.evlafen.secureas.model.User;

import org.junit.Test;

import java.util.List;

/** The saved hosts: add, list oldest first, rename, edit phone and PIN, delete. */
public class DBHandlerTest extends AppTest {

    @Test
    public void keepsHostsOldestFirstAndEditsAndDeletesThem() throws Exception {
        DBHandler db = DBHandler.getInstance(app);
        db.addUser(new User("5550101", "00:11:22:33:44:01", "1111"));
        // The pause puts time between the first two adds, so their oldest-first order is not a
        // tie.
        Thread.sleep(5);
        db.addUser(new User("5550102", "00:11:22:33:44:02", "2222"));
        // A user with a null MAC must not be stored, which is why the list ends with two entries.
        db.addUser(new User("5550103", null, "3333"));
        List<User> users = db.getUsers();
        assertEquals(2, users.size());
        assertEquals("00:11:22:33:44:01", users.get(0).getMac());

        int id = users.get(1).getId();
        db.editUserName(id, "Garage");
        db.editPhone(id, "5550109");
        db.editPin(id, "9999");
        User edited = db.getUsers().get(1);
        assertEquals("Garage", edited.getName());
        assertEquals("5550109", edited.getPhone());
        assertEquals("9999", edited.getPin());
        // The first user's PIN is still 1111, which shows the edits touched only the given id.
        assertEquals("1111", db.getUsers().get(0).getPin());

        db.deleteUser(users.get(0).getId());
        assertEquals(1, db.getUsers().size());
        assertEquals(id, db.getUsers().get(0).getId());
    }
}
