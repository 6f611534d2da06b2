/*
 * Checks each WsDfuStub operation by calling it once with a freshly built request and asserting
 * that the reply is not null. Each test method builds its own stub and its own request through
 * getTestObject, which creates the request by reflection from its class. Then the test passes that
 * request to the matching stub method. No state is shared between tests, so they can run in any
 * order. Any exception thrown by the stub or by reflection fails that test as an error instead of
 * a failed assertion.
 */
package org.lanvira.ws.client.gen.axis2.wsdfu.latest;

/**
 * As a JUnit 3 TestCase, it runs every public void no-argument method whose name starts with
 * "test". Lowercase names such as testlistHistory still match that prefix.
 */
public class WsDfuTest extends junit.framework.TestCase {


    /**
     * This test and the ones after it share one pattern: new stub, empty request, one call, then a
     * non-null check. Only the request type and the stub method change.
     */
    public void testlistHistory() throws java.lang.Exception{
         // The stub uses its no-argument constructor, so the call goes to whatever endpoint and
         // options that constructor sets up.
         WsDfuStub stub= new WsDfuStub();
         // getTestObject returns an ADBBean, so the cast restores the concrete request type that
         // listHistory expects. For example, passing ListHistoryRequest.class yields a new
         // ListHistoryRequest with every field left at its Java default.
         ListHistoryRequest param0 = (ListHistoryRequest)getTestObject(ListHistoryRequest.class);
         // Only a non-null return is checked. The contents of the reply are not inspected, so an
         // empty but present response still passes.
         assertNotNull(stub.listHistory(param0));
     }

    public void testeraseHistory() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         EraseHistoryRequest param1 = (EraseHistoryRequest)getTestObject(EraseHistoryRequest.class);
         assertNotNull(stub.eraseHistory(param1));
     }

    /**
     * The ping request is built the same empty way as the others, with no fields set before the
     * call.
     */
    public void testping() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         WsDfuPingRequest param2 = (WsDfuPingRequest)getTestObject(WsDfuPingRequest.class);
         assertNotNull(stub.ping(param2));
     }

    public void testdFUDefFile() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUDefFileRequest param3 = (DFUDefFileRequest)getTestObject(DFUDefFileRequest.class);
         assertNotNull(stub.dFUDefFile(param3));
     }

    public void testdFUGetFileMetaData() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUGetFileMetaDataRequest param4 = (DFUGetFileMetaDataRequest)getTestObject(DFUGetFileMetaDataRequest.class);
         assertNotNull(stub.dFUGetFileMetaData(param4));
     }

    /**
     * The V2 variant gets its own test with its own request class, separate from testdFUFileAccess
     * further down. A change to one operation's request type does not affect the other test.
     */
    public void testdFUFileAccessV2() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUFileAccessV2Request param5 = (DFUFileAccessV2Request)getTestObject(DFUFileAccessV2Request.class);
         assertNotNull(stub.dFUFileAccessV2(param5));
     }

    public void testdFUFileView() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUFileViewRequest param6 = (DFUFileViewRequest)getTestObject(DFUFileViewRequest.class);
         assertNotNull(stub.dFUFileView(param6));
     }

    public void testdFUSpace() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUSpaceRequest param7 = (DFUSpaceRequest)getTestObject(DFUSpaceRequest.class);
         assertNotNull(stub.dFUSpace(param7));
     }

    public void testaddtoSuperfile() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         AddtoSuperfileRequest param8 = (AddtoSuperfileRequest)getTestObject(AddtoSuperfileRequest.class);
         assertNotNull(stub.addtoSuperfile(param8));
     }

    public void testdFUFileAccess() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUFileAccessRequest param9 = (DFUFileAccessRequest)getTestObject(DFUFileAccessRequest.class);
         assertNotNull(stub.dFUFileAccess(param9));
     }

    public void testdFUSearchData() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUSearchDataRequest param10 = (DFUSearchDataRequest)getTestObject(DFUSearchDataRequest.class);
         assertNotNull(stub.dFUSearchData(param10));
     }

    public void testdFUArrayAction() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUArrayActionRequest param11 = (DFUArrayActionRequest)getTestObject(DFUArrayActionRequest.class);
         assertNotNull(stub.dFUArrayAction(param11));
     }

    public void testdFUFilePublish() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUFilePublishRequest param12 = (DFUFilePublishRequest)getTestObject(DFUFilePublishRequest.class);
         assertNotNull(stub.dFUFilePublish(param12));
     }

    public void testeclRecordTypeInfo() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         EclRecordTypeInfoRequest param13 = (EclRecordTypeInfoRequest)getTestObject(EclRecordTypeInfoRequest.class);
         assertNotNull(stub.eclRecordTypeInfo(param13));
     }

    public void testaddRemote() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         AddRemoteRequest param14 = (AddRemoteRequest)getTestObject(AddRemoteRequest.class);
         assertNotNull(stub.addRemote(param14));
     }

    public void testsuperfileAction() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         SuperfileActionRequest param15 = (SuperfileActionRequest)getTestObject(SuperfileActionRequest.class);
         assertNotNull(stub.superfileAction(param15));
     }

    public void testdFUFileCreate() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUFileCreateRequest param16 = (DFUFileCreateRequest)getTestObject(DFUFileCreateRequest.class);
         assertNotNull(stub.dFUFileCreate(param16));
     }

    public void testdFUGetDataColumns() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUGetDataColumnsRequest param17 = (DFUGetDataColumnsRequest)getTestObject(DFUGetDataColumnsRequest.class);
         assertNotNull(stub.dFUGetDataColumns(param17));
     }

    public void testdFURecordTypeInfo() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFURecordTypeInfoRequest param18 = (DFURecordTypeInfoRequest)getTestObject(DFURecordTypeInfoRequest.class);
         assertNotNull(stub.dFURecordTypeInfo(param18));
     }

    public void testsuperfileList() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         SuperfileListRequest param19 = (SuperfileListRequest)getTestObject(SuperfileListRequest.class);
         assertNotNull(stub.superfileList(param19));
     }

    /**
     * This test mirrors testdFUFileCreate but uses the V2 request and stub method. Each test
     * builds a separate request object even when the operations look alike.
     */
    public void testdFUFileCreateV2() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUFileCreateV2Request param20 = (DFUFileCreateV2Request)getTestObject(DFUFileCreateV2Request.class);
         assertNotNull(stub.dFUFileCreateV2(param20));
     }

    public void testadd() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         AddRequest param21 = (AddRequest)getTestObject(AddRequest.class);
         assertNotNull(stub.add(param21));
     }

    public void testsavexml() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         SavexmlRequest param22 = (SavexmlRequest)getTestObject(SavexmlRequest.class);
         assertNotNull(stub.savexml(param22));
     }

    public void testdFUQuery() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUQueryRequest param23 = (DFUQueryRequest)getTestObject(DFUQueryRequest.class);
         assertNotNull(stub.dFUQuery(param23));
     }

    public void testdFUSearch() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUSearchRequest param24 = (DFUSearchRequest)getTestObject(DFUSearchRequest.class);
         assertNotNull(stub.dFUSearch(param24));
     }

    public void testdFUBrowseData() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUBrowseDataRequest param25 = (DFUBrowseDataRequest)getTestObject(DFUBrowseDataRequest.class);
         assertNotNull(stub.dFUBrowseData(param25));
     }

    public void testdFUInfo() throws java.lang.Exception{
         WsDfuStub stub= new WsDfuStub();
         DFUInfoRequest param26 = (DFUInfoRequest)getTestObject(DFUInfoRequest.class);
         // testdFUInfo follows the same sequence as the rest: build a stub, create the
         // DFUInfoRequest by reflection, call dFUInfo, then check that the result is not null.
         assertNotNull(stub.dFUInfo(param26));
     }

      //Create an ADBBean and provide it as the test object
    public org.apache.axis2.databinding.ADBBean getTestObject(java.lang.Class type) throws java.lang.Exception{
        // Class.newInstance calls the public no-argument constructor of the given type, so every
        // request class passed here needs one. A class without one makes newInstance throw. A type
        // that is not an ADBBean passes newInstance but fails this cast with ClassCastException.
        return (org.apache.axis2.databinding.ADBBean) type.newInstance();
    }


}
