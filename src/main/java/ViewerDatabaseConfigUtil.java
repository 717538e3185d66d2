/*
 * Standalone entry point that writes ORMLite table configuration for the persisted model, preview
 * and operation classes listed in CLASSES. It runs outside the app, and a class left out of the
 * array gets no entry in the file.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.evlaria.vector.free01.library.operation.FolioArchive;
import com.evlaria.vector.free01.library.operation.FolioDownload;
import com.evlaria.vector.free01.library.operation.FolioUpdate;
import com.evlaria.vector.free01.library.operation.SectionDownload;
import com.evlaria.vector.free01.library.operation.SectionUpdate;
import com.evlaria.vector.free01.library.preview.FolioPreviewRecord;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.OtherFolioPart;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
	private static final Class<?>[] CLASSES = new Class[] {
		FolioPreviewRecord.class,
		Folio.class,
		Article.class,
		Section.class,
		OtherFolioPart.class,
		SectionDownload.class,
		FolioDownload.class,
		FolioUpdate.class,
		FolioArchive.class,
		SectionUpdate.class,
		Subscription.class
	};

	public static void main(String[] args) throws Exception {
		// The file name is relative, and OrmLiteConfigUtil decides where it is written; any
		// failure to find or write the file leaves main as an exception.
		writeConfigFile("ormlite_config.txt", CLASSES);
	}
}
