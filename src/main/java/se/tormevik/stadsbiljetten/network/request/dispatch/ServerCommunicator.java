/*
 * Singleton facade that turns each API call into a list of form name/value pairs, including an "m"
 * pair with the message code. It pairs that list with a parser for the reply and submits it to one
 * shared MessageQueue under a queue name equal to that code. dispatchWithPriority picks the
 * message type by calling thread: BimServerQuestionAsyncTaskDispatcher on the main thread,
 * BimServerQuestionNonLooperDispatcher on any other. Most calls use DEFAULT and so run one at a
 * time in submission order. requestLogAlarm uses FAST_LANE, and requestCardStatus and
 * requestTicketSync take the caller's policy. List data goes out as repeated keys.
 */
package se.tormevik.stadsbiljetten.network.request.dispatch;

import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.request.params.ParamsBuilder;
import se.tormevik.stadsbiljetten.model.Purchase;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.parser.AccountParser;
import se.tormevik.stadsbiljetten.parser.EmptyParser;
import se.tormevik.stadsbiljetten.parser.FlagParser;
import se.tormevik.stadsbiljetten.parser.IntParser;
import se.tormevik.stadsbiljetten.parser.KeyValueParser;
import se.tormevik.stadsbiljetten.parser.LookupParser;
import se.tormevik.stadsbiljetten.parser.OffsetParser;
import se.tormevik.stadsbiljetten.parser.PassthroughParser;
import se.tormevik.stadsbiljetten.parser.PeriodParser;
import se.tormevik.stadsbiljetten.parser.ResponseParser;
import se.tormevik.stadsbiljetten.parser.ResultParser;
import se.tormevik.stadsbiljetten.parser.SettingsParser;
import se.tormevik.stadsbiljetten.parser.StatusParser;
import se.tormevik.stadsbiljetten.parser.StopListParser;
import se.tormevik.stadsbiljetten.parser.StringListParser;
import se.tormevik.stadsbiljetten.parser.StringParser;
import se.tormevik.stadsbiljetten.parser.TableParser;
import se.tormevik.stadsbiljetten.parser.TokenParser;
import se.tormevik.stadsbiljetten.parser.TravelPlanParser;
import se.tormevik.stadsbiljetten.parser.TravelProductParser;

/**
 * This class should be used for all server related communication
 */
public class ServerCommunicator{

	/**
	 * Logging needs both the debug and the logEnabled switch.
	 */
	private static final boolean loggingEnabled = AppConfig.debug && AppConfig.logEnabled;

	private MessageQueue messageQueue;
	/**
	 * Created on first use by getInstance.
	 */
	private static ServerCommunicator instance = null;

	private ServerCommunicator() {
		// Because the class is a singleton, every request in the app shares this one queue and its
		// ordering.
		messageQueue = new MessageQueue();
	}
	
	/**
	 * Returns/creates the unique instance of this class
	 */
	public static synchronized ServerCommunicator getInstance() {
		// The method is synchronized, so two threads calling it first at the same time still get
		// one instance.
		if (instance == null) {
			instance = new ServerCommunicator();
		}
		return instance;
	}
	
	
	private void dispatch(String reqName, List<NameValuePair> request, ResponseParser parser, InputStream inputStream, ResponseListener listener) {

		// DEFAULT appends to the queue, so this request waits behind everything already queued.
		dispatchWithPriority(reqName, request, parser, inputStream, listener, DispatchPolicy.DEFAULT);
		
	}
	
	private void dispatchWithPriority(String reqName, List<NameValuePair> request, ResponseParser parser, InputStream inputStream, ResponseListener listener, DispatchPolicy policy) {
		
	    // A thread without a looper gets null here and takes the background path.
	    boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
	    
	    if(isMainThread)
	    	dispatchFromUi(reqName, request, parser, inputStream, listener, policy);
	    else
	    	dispatchFromBackground(reqName, request, parser, inputStream, listener, policy);
	    
	}
	
	private void dispatchFromBackground(String reqName, List<NameValuePair> request, ResponseParser parser, InputStream inputStream, ResponseListener listener, DispatchPolicy policy) {
		// Logs only the first pair of the list; a list with no pairs would throw here when logging
		// is on.
		if(loggingEnabled)
			Log.d("ServerCommunicator", "Running dispatchMessage from background thread: " + request.get(0));
		
		BimServerQuestionNonLooperDispatcher serverQuestion = new BimServerQuestionNonLooperDispatcher(reqName, request, parser, inputStream, listener);
		messageQueue.submit(serverQuestion, policy);
	}
	
	private void dispatchFromUi(String reqName, List<NameValuePair> request, ResponseParser parser, InputStream inputStream, ResponseListener listener, DispatchPolicy policy) {
		if(loggingEnabled)
			Log.d("ServerCommunicator", "Running dispatchMessage from ui thread: " + request.get(0));
		
		BimServerQuestionAsyncTaskDispatcher serverQuestion = new BimServerQuestionAsyncTaskDispatcher(reqName, request, parser, inputStream, listener);	
		messageQueue.submit(serverQuestion, policy);
		
	}
	
	public String getAgreementUrl(int agreementVersion) {
		// For version 3 this gives the API URL followed by "Agreement.aspx?id=3&v=" plus the
		// library version and "&l=" plus the current language.
		return AppConfig.getInstance().getApiUrl() + "Agreement.aspx?id=" + agreementVersion + "&v=" + AppConfig.getLibraryVersion() + "&l=" + LanguageUpdater.getLanguage();
	}

	public void requestWeather(int stopId, InputStream inputStream,  ResponseListener listener) {
		List<NameValuePair> request = new ArrayList<>();
		request.add(new BasicNameValuePair("m", "wi90"));
		// The stop id is sent as a decimal string.
		request.add(new BasicNameValuePair("c", "" + stopId));
		dispatch("wi90", request, new TokenParser(), inputStream, listener);
	}
	
	public void requestActivation(String name, String street, String city, String personalNo,
			long stopId, ResponseListener listener, InputStream inputStream) {
		// Keys are p0, p1, p3, p4 and p5; no p2 is sent.
		List<NameValuePair> params = ParamsBuilder.create()
		.add("m", "ac43")
		.add("p0", name)
		.add("p1", street)
		.add("p3", city)
		.add("p4", personalNo)
		.add("p5", stopId+"")
		.getParams();

        dispatch("ac43", params, new StopListParser(), inputStream, listener);
	}

	public void requestLogAlarm(String appId, String guid, String ticketId, String message,
	            InputStream is, ResponseListener listener) {
	    List<NameValuePair> params = ParamsBuilder.create()
		        .add("m", "lw81")
		        .add("p0", appId)
		        .add("p1", guid)
		        .add("p2", "W")
		        .add("p3", ticketId)
		        .add("p4", message)
		        .getParams();

	    // FAST_LANE sends at once beside any queued message, so flush cannot cancel it.
	    dispatchWithPriority("lw81", params, new PassthroughParser(), is, listener, DispatchPolicy.FAST_LANE);
	}

	public void requestTicketDetails(String cardcode, String max_2_stop_id, String max_31_stop, String min_over_50, String min_under_50, InputStream inputStream, ResponseListener responseListener) {
	        List<NameValuePair> map = ParamsBuilder.create()
	                .add("m", "bt16")
	                .add("g", cardcode)
	                .add("p0", max_2_stop_id)
	                .add("p1", max_31_stop)
	                .add("p2", min_over_50)
	                .add("p3", min_under_50).getParams();

	        // All five trip values go out exactly as the caller formatted them.
	        dispatch("bt16", map, new TravelPlanParser(), inputStream, responseListener);
	 }
	 
	public void requestSendReceipt(String appId, String guid, String transactionId, String email,
			ResponseListener responseListener, InputStream inputStream) {
		List<NameValuePair> params = ParamsBuilder.create()
				.add("m", "tr63")
				.add("p0", appId)
				.add("p1", guid)
				.add("p3", transactionId)
				.add("p4", email).getParams();
		// The keys skip p2 and jump to p3.
		dispatch("tr63", params, new EmptyParser(), inputStream, responseListener);
	}
	
	
	public void requestRegistration(String phoneNumber,
			String cardCode,
			String email,
			String userName,
			String[] promotionIds, 
			String autoLoadStatus,
			String autoLoadAmount,
			String OSVersion,
			String autoLoadTreshold,
			InputStream inputStream,
			ResponseListener listener)
		{
		// A null email becomes an empty p5; p6 is always "F".
		ParamsBuilder builder = ParamsBuilder.create()
			.add("m", "pw56")
			.add("p0", phoneNumber)
			.add("p1", cardCode)
			.add("p4", userName)
			.add("p5", email == null ? "" : email)
			.add("p6", "F")
			.add("p7", autoLoadStatus)
			.add("p9", autoLoadAmount)
			.add("u", AppConfig.getDeviceModel())
			.add("o", AppConfig.osVersion)
			.add("c", OSVersion);
		
		// Each promotion id adds another p4 after the user name's p4; with user name "u1" and ids
		// ["7","9"] the server gets p4=u1, p4=7, p4=9. promotionIds must be non-null.
		for (String id : promotionIds)
			builder.add("p4", id);
	
		// A threshold of exactly "0" leaves p8 out entirely; the value must be non-null.
		if (!autoLoadTreshold.equals("0"))
			builder.add("p8", autoLoadTreshold);
		
		dispatch("pw56", builder.getParams(), new ResultParser(), inputStream, listener);
	}
	 
	 
	 public void requestCardCheck(String cardcode, String regNo, String country, ResponseListener listener, InputStream inputStream) {
			 List<NameValuePair> request;
			 request = ParamsBuilder.create()
					 .add("m", "qc59")
					 .add("p0", cardcode)
					 .add("p1", regNo)
					 .add("p3", country)
					 .getParams();
			 
			 // The reply is parsed by TravelProductParser; p2 is not sent.
			 dispatch("qc59", request, new TravelProductParser(), inputStream, listener);
	 }
	 
	 /**
	  * Cancels any queued "ts78" messages before sending the request.
	  */
	 public void requestRegisterTicketStatus(String appId, String guid, ArrayList<Purchase> purchases, InputStream inputStream,  ResponseListener listener) {
			List<NameValuePair> request = new ArrayList<>();
			// The current app language goes out as "l".
			request.add(new BasicNameValuePair("m", "s14"));
			request.add(new BasicNameValuePair("l", LanguageUpdater.getLanguage()));
			request.add(new BasicNameValuePair("p0", appId));
			request.add(new BasicNameValuePair("p1", guid));
			
			// Each purchase adds four pairs, p2 to p5 in order; two purchases give
			// p2,p3,p4,p5,p2,p3,p4,p5.
			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				request.add(new BasicNameValuePair("p2", purchase.getTitle()));
				request.add(new BasicNameValuePair("p3", purchase.getSubtitle()));
				request.add(new BasicNameValuePair("p4", String.valueOf(purchase.getQuantity())));
				request.add(new BasicNameValuePair("p5", String.valueOf(purchase.getPurchaseTime())));
			}
			// Runs before dispatch and matches the queue name that requestTicketSync uses, so a
			// waiting or in-flight sync is removed ahead of this registration.
			messageQueue.cancelByName("ts78");
			dispatch("s14", request, new OffsetParser(), inputStream, listener);
		}
	 
	 public void requestRegisterDistributedTickets(String appId, String guid, List<String[]> tickets, InputStream inputStream, ResponseListener listener) {
		 	
		 ParamsBuilder builder = ParamsBuilder.create()
					 .add("m", "f34")
					 .add("p0", appId)
					 .add("p1", guid);
		 	
		 // Each array needs at least two elements: the first goes out as p2, the second as p3.
		 for (String[] ticketPair : tickets) {
			 builder.add("p2", ticketPair[0]);
			 builder.add("p3", ticketPair[1]);
		 }
		
		 dispatch("f34", builder.getParams(), new StringListParser(), inputStream, listener);			
				 
	 }
	 
	 public void requestUserAuth(String cardCode, String phoneNumber, ResponseListener listener, InputStream inputStream) {
		List<NameValuePair> params = ParamsBuilder.create()
						.add("m", "ua93")
						.add("p0", cardCode)
						.add("p1", phoneNumber)
						.getParams();
			 
		// The reply is read by IntParser.
		dispatch("ua93", params, new IntParser(), inputStream, listener);		
	 }
	 
	 

	/**
	 * Unlike most requests, the caller picks the policy; sector and periodStart are sent as
	 * decimal strings.
	 */
	public void requestCardStatus(DispatchPolicy policy, String cardCode, String customerId, int sector, long periodStart, InputStream inputStream, ResponseListener listener) {
		List<NameValuePair> request = ParamsBuilder.create()
			.add("m", "cs42")
			.add("p0", cardCode)
			.add("p1", customerId)
			.add("p2", String.valueOf(sector))
			.add("p3", String.valueOf(periodStart))
			.getParams();
	
		// Queued as "cs42", so with REPLACE a new card-status call replaces any earlier one still
		// pending.
		dispatchWithPriority("cs42", request, new PeriodParser(), inputStream, listener, policy);
	}
	
	 public void requestTicketSync(DispatchPolicy policy, String appId, 
    		 String guid, 
    		 String language, 
    		 String phoneNumber,
    		 InputStream is, 
    		 ArrayList<Ticket> inactiveTickets,
    		 ArrayList<Ticket> activeTickets, 
    		 ResponseListener listener) {
		
		 
		 // Entries from inactiveTickets (p3/p4) come before entries from activeTickets (p5/p6), one
		 // pair per ticket. Both lists must be non-null.
		 List<NameValuePair> request = new ArrayList<>();
			request.add(new BasicNameValuePair("m", "ts78"));
			request.add(new BasicNameValuePair("p0", appId));
			request.add(new BasicNameValuePair("p1", guid));
			request.add(new BasicNameValuePair("p2", language));
			
			for (Ticket ticket : inactiveTickets) {
				request.add(new BasicNameValuePair("p3", ticket.getSummary()));
				request.add(new BasicNameValuePair("p4", ticket.getTicketCode()));
			}
			
			for (Ticket ticket : activeTickets) {
				request.add(new BasicNameValuePair("p5", ticket.getSummary()));
				request.add(new BasicNameValuePair("p6", ticket.getTicketCode()));
			}
			
			// The phone number and OS version follow all ticket pairs.
			request.add(new BasicNameValuePair("p7", phoneNumber));
			request.add(new BasicNameValuePair("o", AppConfig.osVersion));
			
			// With REPLACE, any pending "ts78" is cancelled before this one is queued; with
			// IGNORE_IF_ONGOING, this one is dropped if one is already queued.
			dispatchWithPriority("ts78", request, new TableParser(), is, listener, policy);
	}
	
	public void requestTicketTypes(ResponseListener listener, InputStream inputStream) {
		// Cache tags, phone number and campaign flag are read from preferences at call time; the
		// flag is sent as "T" or "F", and t is always empty.
		List<NameValuePair> request = ParamsBuilder.create()
				.add("m", "td22")
				.add("p0", PreferenceStore.getTicketTypesCacheTag(AppConfig.getInstance().getAppContext()))
				.add("p1", PreferenceStore.getInfoCacheTag(AppConfig.getInstance().getAppContext()))
				.add("p2", PreferenceStore.getRegisterPhoneNumber(AppConfig.getInstance().getAppContext()))
				.add("p3", PreferenceStore.isOneKronaCampaignSearchFlag(AppConfig.getInstance().getAppContext()) ? "T" : "F")
				.add("t", "")
				
				.getParams();
		
		dispatch("td22", request, new SettingsParser(), inputStream, listener);
	}
	
	public void flush() {
		// Cancels and removes every queued message, including the one in flight.
		messageQueue.cancelAll();
	}

	public void requestAccountSync(String cardCode, String customerId, String rows, String maxDays, long stopId, ResponseListener listener, InputStream inputStream) {
		// Keys skip p2; stopId is turned into a string by concatenation.
		List<NameValuePair> params = ParamsBuilder.create()
						.add("m", "ar17")
						.add("p0", cardCode)
						.add("p1", customerId)
						.add("p3", rows)
						.add("p4", maxDays)
						.add("p5", stopId+"")
						.getParams();
			 
		dispatch("ar17", params, new StopListParser(), inputStream, listener);
	}

	public void requestCodeVerification(String appId, String guid, String code, ResponseListener listener, InputStream inputStream) {
		// Keys skip p2; the reply is parsed by LookupParser.
		List<NameValuePair> params = ParamsBuilder.create()
						.add("m", "qp87")
						.add("p0", appId)
						.add("p1", guid)
						.add("p3", code)
						.getParams();
		
		dispatch("qp87", params, new LookupParser(), inputStream, listener);
	}

	public void requestReceiptData(String guid, String order, ResponseListener listener, InputStream inputStream) {
		// Here the guid goes out under "g" rather than a numbered key.
		List<NameValuePair> params = ParamsBuilder.create()
						.add("m", "ra51")
						.add("g", guid)
						.add("p0", order)
						.getParams();
			 
		dispatch("ra51", params, new KeyValueParser(), inputStream, listener);
	}
	
	public void requestCardBalance(String cardCode, String customerId, String rows, ResponseListener listener, InputStream inputStream) {
		// Rows are passed as a string exactly as given.
		List<NameValuePair> params = ParamsBuilder.create()
				.add("m", "f33")
				.add("p0", cardCode)
				.add("p1", customerId)
				.add("p2", rows)
				.getParams();
		
		dispatch("f33", params, new StringParser(), inputStream, listener);
	}
	
	public void requestRegisterPhone(String phoneNumber, String guid, ResponseListener listener, InputStream inputStream) {
		// The device model and OS version are added to every phone registration.
		List<NameValuePair> params = ParamsBuilder.create()
				.add("m", "rp37")
				.add("p0", phoneNumber)
				.add("p1", guid)
				.add("u", AppConfig.getDeviceModel())
				.add("o", AppConfig.osVersion)
				.getParams();
		
		dispatch("rp37", params, new AccountParser(), inputStream, listener);
	}
	
	public void requestUpdate(String guid, String versionCode, ResponseListener listener, InputStream inputStream) {
		// The guid goes under "g" and the version code under p0; the reply is parsed by
		// StatusParser.
		List<NameValuePair> params = ParamsBuilder.create()
				.add("m", "up58")
				.add("g", guid)
				.add("p0", versionCode)
				.getParams();
		
		dispatch("up58", params, new StatusParser(), inputStream, listener);
	}
	

}
