package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.model.Orientation;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.purchasing.PurchasingActivity;
import com.evlaria.vector.free01.purchasing.PurchasingService;
import com.evlaria.vector.free01.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared factory for all operations. Each create method builds the operation, sets the id where it
 * takes one, injects it from the application graph, and only then calls postConstruct, so
 * postConstruct always sees injected members.
 */
@Singleton
public class OperationFactory {
	
	@Inject
	ObjectGraph _applicationGraph;
	
	/**
	 * Empty on purpose. Dagger sets _applicationGraph after this constructor returns, so the field
	 * must not be used here.
	 */
	@Inject
	public OperationFactory(){
	}
	
	/**
	 * Create a LibraryUpdate operation with the given id. If the id is null, the ID will be generated and 
	 * registered when the operation is submitted.
	 * @param id The ID of the LibraryUpdate operation.
	 * @param libraryModel The model for which the update operation is being performed.
	 * @return The newly configured LibraryUpdate operation.
	 */
	public LibraryUpdate createUpdate(String id, LibraryModel libraryModel){
		LibraryUpdate update = new LibraryUpdate(libraryModel);
		// A null id is stored as is. OperationManager.registerOperation replaces a null id with a
		// generated one.
		update.setId(id);
		
		// Injection must come before postConstruct. In the reverse order postConstruct would run
		// with unset @Inject fields.
		_applicationGraph.inject(update);
		update.postConstruct();
		return update;
	}
	
	/**
	 * Create a GetFolioInfo operation with the specified id. If the id is null, the ID will be generated and 
	 * registered when the operation is submitted.
	 * @param id The ID of the GetFolioInfo operation.
	 * @param folioId The ID of the folio for which the descriptor is being retrieved.
	 * @param model The model for which the operation is being performed.
	 * @return The newly configured GetFolioInfo operation.
	 */
	public GetFolioInfo createGetFolioInfo(String id, String folioId, LibraryModel model){
		GetFolioInfo info = new GetFolioInfo(model, folioId);
		info.setId(id);
		_applicationGraph.inject(info);
		info.postConstruct();
		return info;
	}
	
	/**
	 * Create a LibraryUpdate operation. A UUID will be generated for the operation id automatically. 
	 * @param libraryModel The model for which the update operation is being performed.
	 * @return The newly configured LibraryUpdate operation.
	 */
	public LibraryUpdate createUpdate(LibraryModel libraryModel){
		// Delegates with a null id, so an id is generated on registration.
		return createUpdate(null, libraryModel);
	}
	
	/**
	 * Create a SignIn operation with the specified id. If the id is null, the ID will be generated and 
	 * registered when the operation is submitted.
	 * @param id The ID of the SignIn operation.
	 * @param username The username to sign in with.
	 * @param password The password for the username.
	 * @param accessToken The access token.
	 * @return The newly configured SignIn operation.
	 */
	public SignIn createSignIn(String id, String username, String password, String accessToken){
		// Credentials are passed through unchanged; no check is made here for null or empty
		// values.
		SignIn signIn = new SignIn(username, password, accessToken);
		signIn.setId(id);
		_applicationGraph.inject(signIn);
		signIn.postConstruct();
		return signIn;
	}
	
	/**
	 * Create a SignIn operation. A UUID will be generated for the newly created operation automatically.
	 * @param username The username to sign in with.
	 * @param password The password for the username.
	 * @param accessToken The access token.
	 * @return The newly configured SignIn operation.
	 */
	public SignIn createSignIn(String username, String password, String accessToken){
		// Delegates with a null id, so an id is generated on registration.
		return createSignIn(null, username, password, accessToken);
	}
	
	/**
	 * Create a SignOut operation for a user.
	 * @param id The id for the operation. A UUID will be generated and automatically assigned to the operation
	 * 			 if null
	 * @return The newly configured SignOut operation.
	 */
	public SignOut createSignOut(String id){
		SignOut signOut = new SignOut();
		signOut.setId(id);
		_applicationGraph.inject(signOut);
		signOut.postConstruct();
		return signOut;
	}
	

	/**
	 * Create a SignOut operation for a user. A UUID will be generated automatically for the operation. 
	 * @return The newly configured SignOut operation.
	 */
	public SignOut createSignOut(){
		// Delegates with a null id, so an id is generated on registration.
		return createSignOut(null);
	}
	
	/**
	 * Create a specialized subscribe operation.
	 * @param libraryModel The library model on which the subscription will be placed.
	 * @param subscriptionSku The SKU for the subscription.
	 * @param purchaseResponse The callback to be called when the subscription succeeds or fails.
	 * @return The configured Subscribe operation.
	 */
	public Subscribe createSubscribe(LibraryModel libraryModel, String subscriptionSku, PurchasingService.PurchaseResponse purchaseResponse){
		// No setId call here. The id stays as constructed, and registration fills it in if it is
		// null.
		Subscribe subscribe = new Subscribe(libraryModel, subscriptionSku, purchaseResponse);
		_applicationGraph.inject(subscribe);
		subscribe.postConstruct();
		return subscribe;
	}
	
	/**
	 * Create a FolioDownload operation with the specified Id.
	 * @param id The id of the new operation. If null, one will be generated and assigned when the operation
	 * 			 is submitted.
	 * @param folio The folio on which the download operation is being performed.
	 * @return The newly configured FolioDownload operation.
	 */
	public FolioDownload createFolioDownload(String id, Folio folio){
		FolioDownload download = new FolioDownload();
		download.setId(id);
		_applicationGraph.inject(download);
		download.postConstruct();
		// The folio is set after postConstruct, so FolioDownload's postConstruct runs before it
		// has a folio. Operations that take the folio in their constructor do not have this gap.
		download.setFolio(folio);
		return download;
	}
	
	/**
	 * Create a FolioDownload operation. An ID will be generated and automatically assigned to the operation.
	 * @param folio The folio on which the download operation is being performed.
	 * @return The newly configured FolioDownload operation.
	 */
	public FolioDownload createFolioDownload(Folio folio){
		return createFolioDownload(null, folio);
	}
	
	/**
	 * Create a FolioUpdate operation. An ID will be generated and automatically assigned to the operation.
	 * @param folio The folio on which the update operation is being performed.
	 * @return The newly configured FolioUpdate operation.
	 */
	public FolioUpdate createFolioUpdate(Folio folio){
		return createFolioUpdate(null, folio);
	}
	
	/**
	 * Create a FolioUpdate operation with the specified Id.
	 * @param id The id of the new operation. If null, one will be generated and assigned when the operation
	 * 			 is submitted.
	 * @param folio The folio on which the update operation is being performed.
	 * @return The newly configured FolioUpdate operation.
	 */
	public FolioUpdate createFolioUpdate(String id, Folio folio){
		FolioUpdate update = new FolioUpdate();
		update.setId(id);
		_applicationGraph.inject(update);
		update.postConstruct();
		// Same order as FolioDownload: the folio is attached only after postConstruct.
		update.setFolio(folio);
		return update;
	}
	
	/**
	 * Create a FolioPurchase operation. An ID will be assigned when the operation is submitted.
	 * @param folio The folio on which the purchase operation will be performed.
	 * @param activity The activity that will perform the purchase.
	 * @return The newly configured FolioPurchase operation.
	 */
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity){
		return createFolioPurchase(null, folio, activity);
	}
	
	/**
	 * Create a FolioPurchase operation with the specified Id.
	 * @param id The ID of the FolioPurchase operation
	 * @param folio The folio on which the purchase operation will be performed.
	 * @param activity The activity that will perform the purchase.
	 * @return The newly configured FolioPurchase operation.
	 */
	public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity activity){
		// The folio and activity go through the constructor, so both are present before injection
		// and postConstruct.
		FolioPurchase purchase = new FolioPurchase(folio, activity);
		purchase.setId(id);
		_applicationGraph.inject(purchase);
		purchase.postConstruct();
		return purchase;
	}
	
	/**
	 * Create a RegisterReceipt operation that is capable of registering a purchase or restore
	 * receipt with the entitlement service and updating the folio descriptor.
	 * @param folio The folio on which the operation will be operating.
	 * @param receipt The receipt to register and to update the folio's descriptor with. 
	 * @return The newly configured RegisterReceipt operation.
	 */
	public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt){
		// No setId call, so the id is generated on registration.
		RegisterReceipt register = new RegisterReceipt(folio, receipt);
		_applicationGraph.inject(register);
		register.postConstruct();
		return register;
	}
	
	/**
	 * Create a new FolioArchive operation.
	 * @param folio the folio on which the operation will be performed.
	 * @return the newly configured FolioArchive operation.
	 */
	public FolioArchive createFolioArchive(Folio folio) {
		return createFolioArchive(null, folio);
	}

	/**
	 * Create a new FolioArchive operation with the specified ID.
	 * @param id the ID for the operation. If null one will be generated when the operation is
	 * 			 submitted.
	 * @param folio the folio on which the operation will be performed.
	 * @return the newly configured FolioArchive operation.
	 */
	public FolioArchive createFolioArchive(String id, Folio folio) {
		FolioArchive archive = new FolioArchive();
		archive.setId(id);
		_applicationGraph.inject(archive);
		archive.postConstruct();
		// Same order as FolioDownload: the folio is attached only after postConstruct.
		archive.setFolio(folio);
		return archive;
	}
	
	/**
	 * Create a new LoadPreview operation.
	 * 
	 * @param id the ID for the operation. If null one will be generated when the operation is
	 * 			 submitted.
	 * @param folio the folio being previewed in the library.
	 * @param orientation the orientation for the preview.
	 * @param width the width of the preview.
	 * @param height the height of the preview.
	 * @return the newly configured LoadPreview operation.
	 */
	public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int width, int height) {
		// Width and height are passed through unchanged; no range check is made here.
		LoadPreview loadPreview = new LoadPreview(folio, orientation, width, height);
		loadPreview.setId(id);
		_applicationGraph.inject(loadPreview);
		loadPreview.postConstruct();
		return loadPreview;
	}
	
	/**
	 * Create a new ViewFolio operation.
	 * @param id the ID for the operation. If null one will be generated when the operation is
	 * 			 submitted.
	 * 
	 * @param folio the folio being viewed.
	 * @return the newly configured ViewFolio operation.
	 */
	public ViewFolio createViewFolio(String id, Folio folio) {
		ViewFolio viewFolio = new ViewFolio(folio);
		viewFolio.setId(id);
		_applicationGraph.inject(viewFolio);
		viewFolio.postConstruct();
		return viewFolio;
	}
	
	/**
	 * Create a new SectionDownload operation for the given section.
	 * 
	 * @param section the section to be downloaded.
	 * @return the newly configured SectionDownload operation.
	 */
	public SectionDownload createSectionDownload(Section section) {
		// No id is set, and the section is attached only after postConstruct.
		SectionDownload download = new SectionDownload();
		_applicationGraph.inject(download);
		download.postConstruct();
		download.setSection(section);
		return download;
	}
	
	/**
	 * Create a new SectionUpdate operation for the given section.
	 * 
	 * @param section the section to be updated.
	 * @return the newly configured SectionUpdate operation.
	 */
	public SectionUpdate createSectionUpdate(Section section) {
		// No id is set, and the section is attached only after postConstruct.
		SectionUpdate update = new SectionUpdate();
		_applicationGraph.inject(update);
		update.postConstruct();
		update.setSection(section);
		return update;
	}
	
	/**
	 * Create a new parts download operation for the given part.
	 * @param part the part to be downloaded.
	 * @return the newly configured PartDownload operation.
	 */	
	public PartDownload createPartDownload(FolioPart<?> part) {
		// The part goes through the constructor, so it is present during postConstruct.
		PartDownload download = new PartDownload(part);
		_applicationGraph.inject(download);
		download.postConstruct();
		return download;
	}
	/**
	 * Create a FolioParse operation for the given folio.
	 * 
	 * @param folio the folio being parsed.
	 * @param readLimit the read limit passed to the parse operation.
	 * @return the newly configured FolioParse operation.
	 */
	public FolioParse createFolioParse(Folio folio, int readLimit) {
		// readLimit is passed through unchanged.
		FolioParse parse = new FolioParse(folio, readLimit);
		_applicationGraph.inject(parse);
		parse.postConstruct();
		return parse;
	}

	/**
	 * Create an ArticleParse operation for the given article.
	 * 
	 * @param article the article being parsed.
	 * @param isRightBinding whether the article's folio has right binding.
	 * @return the newly configured ArticleParse operation.
	 */
	public ArticleParse createArticleParse(Article article, boolean isRightBinding) {
		ArticleParse parse = new ArticleParse(article, isRightBinding);
		_applicationGraph.inject(parse);
		parse.postConstruct();
		return parse;
	}
}
