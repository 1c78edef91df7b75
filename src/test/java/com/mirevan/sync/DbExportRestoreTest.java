/*
 * Tests that DbExportRestore.restoreDb brings back the rows saved by exportDb. When no export file
 * exists, restoreDb returns false and leaves the current database as it was. renameFirstCategory
 * changes the first category through SQL so each step's state can be told apart.
 */
package com.mirevan.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirevan.sqlite.table.Category;
import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DbExportRestoreTest {

	@Before
	public void setUp() throws Exception {
		TestStorage.mount();
	}

	static void renameFirstCategory(String name) {
		// Uses the first entry of getAllCategoryPos, so the database must hold at least one
		// category.
		Category first = Utils.db.getAllCategoryPos().get(0);
		Utils.db.getWritableDatabase().execSQL("UPDATE category SET category_name = ? WHERE id = ?",
				new Object[]{name, first.getCategoryId()});
	}

	@Test
	public void exportThenRestoreBringsBackTheExportedRows() {
		renameFirstCategory("Exported");
		assertTrue(DbExportRestore.exportDb());
		renameFirstCategory("Changed");
		// The helper is closed before restore runs.
		Utils.db.close();

		assertTrue(DbExportRestore.restoreDb());
		assertEquals("Exported", Utils.db.getAllCategoryPos().get(0).getCategoryName());
	}

	@Test
	public void restoreWithoutExportLeavesTheDatabase() {
		// Deletes the export file so restore finds nothing to bring back.
		new File(PathUtils.DIRECTORY_DATABASE, "poptododb").delete();
		renameFirstCategory("Kept");
		Utils.db.close();

		assertFalse(DbExportRestore.restoreDb());
		assertEquals("Kept", Utils.db.getAllCategoryPos().get(0).getCategoryName());
	}
}
