/*
 * An operation that parses an article's Folio.xml manifest from the article's root folder and
 * applies the resulting descriptor to the article. The injected file, stream and reader helpers
 * must be set before doWork runs. The article is registered as the operation's owner at
 * construction.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.foliomodel.parser.FolioReaderException;
import com.evlaria.vector.free01.foliomodel.parser.FolioXmlReader;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.vo.ArticleDescriptor;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.utils.FileUtils;
import com.evlaria.vector.free01.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void> {
	
	@Inject FileUtils _fileUtils;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject StreamFactory _streamFactory;
	@Inject PersistenceManager _persistenceManager;

	boolean _isRightBinding = false;
	
	public ArticleParse(Article article, boolean isRightBinding) {
		super(true);
		
		_article = article;
		// Forwarded unchanged to readArticleFolioXml.
		_isRightBinding = isRightBinding;
		setOwner(_article);
	}
	
	@Override public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {

        try {
        	
        	File articleRoot = _article.getRoot();
        	// The manifest path is the article root's absolute path, the platform separator and
        	// Folio.xml, for example root/Folio.xml on Unix-like systems.
        	File articleXmlFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
        	InputStream in = _streamFactory.createFileInputStream(articleXmlFile);
        	ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(in, articleRoot, _isRightBinding);
        	_article.updateWith(_key, articleDescriptor);
        	
        } catch (FileNotFoundException e) {
            // A missing manifest and parse failures are logged under folio processing and
            // rethrown, so the operation still fails with the original exception.
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[]{null});
            throw e;
        } catch (FolioReaderException e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
	}
	
	/* private */

	private Article _article;
	

}
