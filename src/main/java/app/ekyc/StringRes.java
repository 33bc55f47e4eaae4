/*
 * Holds a flat table of named int values as public static fields, with no methods or logic.
 * Readers access them directly as StringRes.name, and nothing links one field to another or checks
 * a value. Because the fields are neither final nor private, any code can overwrite a value at
 * runtime, and every later reader of that field sees the change.
 */
package app.ekyc;

/**
 * Declared abstract without abstract methods, so new StringRes() does not compile, but the class
 * can still be subclassed; no instance is needed since every member is static.
 */
public abstract class StringRes {

    /**
     * The 66 fields sharing this prefix, through the retry_your_image_label entry, use each value
     * from 2131886087 through 2131886152 exactly once. Because these fields are not final they are
     * not constant expressions, so none of them can serve as a switch case label.
     */
    public static int FaceTec_accessibility_cancel_button = 2131886087;
    public static int FaceTec_accessibility_torch_button = 2131886088;
    public static int FaceTec_action_accept_photo = 2131886089;
    public static int FaceTec_action_confirm = 2131886090;
    public static int FaceTec_action_continue = 2131886091;
    public static int FaceTec_action_im_ready = 2131886092;
    public static int FaceTec_action_ok = 2131886093;
    public static int FaceTec_action_retake_photo = 2131886094;
    public static int FaceTec_action_take_photo = 2131886095;
    public static int FaceTec_action_try_again = 2131886096;
    public static int FaceTec_camera_permission_enable_camera = 2131886097;
    public static int FaceTec_camera_permission_header = 2131886098;
    public static int FaceTec_camera_permission_launch_settings = 2131886099;
    public static int FaceTec_camera_permission_message_auth = 2131886100;
    public static int FaceTec_camera_permission_message_enroll = 2131886101;
    public static int FaceTec_feedback_center_face = 2131886102;
    public static int FaceTec_feedback_face_not_found = 2131886103;
    public static int FaceTec_feedback_face_not_looking_straight_ahead = 2131886104;
    public static int FaceTec_feedback_face_not_upright = 2131886105;
    /**
     * Declared ahead of hold_steady, move_phone_away and move_phone_closer even though its value
     * 2131886109 is above theirs (2131886106 to 2131886108); by value it belongs between
     * move_phone_closer and move_phone_to_eye_level (2131886110).
     */
    public static int FaceTec_feedback_move_phone_even_closer = 2131886109;
    public static int FaceTec_feedback_hold_steady = 2131886106;
    public static int FaceTec_feedback_move_phone_away = 2131886107;
    public static int FaceTec_feedback_move_phone_closer = 2131886108;
    public static int FaceTec_feedback_move_phone_to_eye_level = 2131886110;
    public static int FaceTec_feedback_use_even_lighting = 2131886111;
    public static int FaceTec_idscan_capture_hold_steady_message = 2131886112;
    public static int FaceTec_idscan_capture_id_back_instruction_message = 2131886113;
    public static int FaceTec_idscan_capture_id_front_instruction_message = 2131886114;
    public static int FaceTec_idscan_capture_tap_to_focus_message = 2131886115;
    public static int FaceTec_idscan_ocr_confirmation_main_header = 2131886116;
    public static int FaceTec_idscan_review_id_back_instruction_message = 2131886117;
    public static int FaceTec_idscan_review_id_front_instruction_message = 2131886118;
    public static int FaceTec_idscan_type_selection_header = 2131886119;
    public static int FaceTec_instructions_header_ready_1 = 2131886120;
    public static int FaceTec_instructions_header_ready_2 = 2131886121;
    public static int FaceTec_instructions_message_ready_1 = 2131886122;
    public static int FaceTec_instructions_message_ready_2 = 2131886123;
    public static int FaceTec_internal_dev_mode_tag = 2131886124;
    public static int FaceTec_presession_brighten_your_environment = 2131886125;
    public static int FaceTec_presession_conditions_too_bright = 2131886126;
    public static int FaceTec_presession_eyes_straight_ahead = 2131886127;
    public static int FaceTec_presession_frame_your_face = 2131886128;
    public static int FaceTec_presession_hold_steady_1 = 2131886129;
    public static int FaceTec_presession_hold_steady_2 = 2131886130;
    public static int FaceTec_presession_hold_steady_3 = 2131886131;
    public static int FaceTec_presession_neutral_expression = 2131886132;
    public static int FaceTec_presession_position_face_straight_in_oval = 2131886133;
    public static int FaceTec_presession_remove_dark_glasses = 2131886134;
    public static int FaceTec_result_facescan_upload_message = 2131886135;
    public static int FaceTec_result_idscan_retry_face_did_not_match_message = 2131886136;
    public static int FaceTec_result_idscan_retry_id_not_fully_visible_message = 2131886137;
    public static int FaceTec_result_idscan_retry_ocr_results_not_good_enough_message = 2131886138;
    public static int FaceTec_result_idscan_success_back_side_message = 2131886139;
    public static int FaceTec_result_idscan_success_front_side_back_next_message = 2131886140;
    public static int FaceTec_result_idscan_success_front_side_message = 2131886141;
    public static int FaceTec_result_idscan_success_user_confirmation_message = 2131886142;
    public static int FaceTec_result_idscan_unsuccess_message = 2131886143;
    public static int FaceTec_result_idscan_upload_message = 2131886144;
    public static int FaceTec_result_success_message = 2131886145;
    public static int FaceTec_retry_header = 2131886146;
    public static int FaceTec_retry_ideal_image_label = 2131886147;
    public static int FaceTec_retry_instruction_message_1 = 2131886148;
    public static int FaceTec_retry_instruction_message_2 = 2131886149;
    public static int FaceTec_retry_instruction_message_3 = 2131886150;
    public static int FaceTec_retry_subheader_message = 2131886151;
    public static int FaceTec_retry_your_image_label = 2131886152;
    /**
     * From here on declaration order no longer follows value: app_name is 2131886204 while the
     * next field is 2131886643, and the values spread from 2131886081 (Attention) to 2131886665
     * (videoIsNotValid).
     */
    public static int app_name = 2131886204;
    /**
     * Where values are adjacent they rise with the case-sensitive order of the names, uppercase
     * before lowercase: toTakePhotoClickOnButton is 2131886642 and this field is 2131886643
     * because 'C' sorts before 'a'.
     */
    public static int toTakePhotoafterYpuReady = 2131886643;
    public static int undrestand = 2131886655;
    public static int controllThisWhileTakingPhoto = 2131886273;
    public static int toContinueNeedAccessGranted = 2131886640;
    /**
     * Holds a different value from the prefixed action_ok field above (2131886093), so the two
     * names are not interchangeable.
     */
    public static int ok = 2131886520;
    public static int liveness = 2131886361;
    public static int alive = 2131886202;
    /**
     * These five take 2131886237 to 2131886241 in declaration order; the next two values go to
     * checkSignPhoto (2131886242) and checkingInformation_pleaseWait (2131886243), again with 'S'
     * sorting before 'i'.
     */
    public static int checkCodeValidaty = 2131886237;
    public static int checkNationalIdValidaty = 2131886238;
    public static int checkPhoneValidaty = 2131886239;
    public static int checkPoshtValidaty = 2131886240;
    public static int checkRoValidaty = 2131886241;
    public static int checkingInformation_pleaseWait = 2131886243;
    public static int theInformationIsChecked = 2131886605;
    public static int Attention = 2131886081;
    /**
     * Each serverApiAddressN field equals 2131886572 plus N, for example 2131886572 + 6 =
     * 2131886578 here, with plain serverApiAddress at 2131886572 itself; the eight are declared
     * out of that order across the class.
     */
    public static int serverApiAddress6 = 2131886578;
    public static int RootDeviceDetected = 2131886155;
    public static int ErrorInGenerate2FactorAuthentication = 2131886086;
    /**
     * The three scan fields are declared front, back, face, but their values follow name order:
     * scanBackCard 2131886561, scanFace 2131886562, scanFrontCard 2131886563.
     */
    public static int scanFrontCard = 2131886563;
    public static int scanBackCard = 2131886561;
    public static int scanFace = 2131886562;
    public static int toTakePhotoClickOnButton = 2131886642;
    public static int serverApiAddress1 = 2131886573;
    public static int phone = 2131886534;
    public static int nationalId = 2131886510;
    public static int postalCode = 2131886536;
    public static int done = 2131886292;
    public static int verifyCode = 2131886664;
    public static int pleaseWait = 2131886535;
    /**
     * Starts an unbroken run from 2131886566 to 2131886579 in name order: sendCode, sendPicture,
     * serialCard, serialNationalCard, serverAddress, serverAddressLable, then the eight
     * serverApiAddress fields, fourteen values in all.
     */
    public static int sendCode = 2131886566;
    public static int didentGetCode = 2131886290;
    public static int error = 2131886298;
    public static int resendCode = 2131886555;
    public static int serialNationalCard = 2131886569;
    public static int editPhone = 2131886294;
    public static int retry = 2131886556;
    public static int reinterPin = 2131886553;
    public static int admittext = 2131886201;
    public static int continueIfOk = 2131886272;
    public static int readWords = 2131886549;
    public static int repeatThis = 2131886554;
    public static int succesfulcertificate = 2131886599;
    public static int serverApiAddress7 = 2131886579;
    public static int name = 2131886508;
    public static int lastName = 2131886348;
    public static int address = 2131886200;
    public static int city = 2131886245;
    public static int fatherName = 2131886310;
    public static int birthday = 2131886215;
    public static int state = 2131886596;
    public static int nationalCode = 2131886509;
    public static int serverApiAddress = 2131886572;
    public static int startEkyc = 2131886595;
    public static int ekyc = 2131886295;
    public static int serialCard = 2131886568;
    public static int takePicFace = 2131886604;
    public static int simulate = 2131886590;
    public static int successful = 2131886600;
    public static int authentication = 2131886211;
    public static int signaturePad = 2131886587;
    public static int signingPin = 2131886588;
    public static int serverApiAddress2 = 2131886574;
    public static int serverApiAddress3 = 2131886575;
    public static int serverApiAddress4 = 2131886576;
    public static int serverApiAddress5 = 2131886577;
    public static int serverAddress = 2131886570;
    public static int serverAddressLable = 2131886571;
    /**
     * callerCode is 2131886219 and each callerCodeN is 2131886219 plus N, for example callerCode4
     * = 2131886223; callerCodeLable follows at 2131886227.
     */
    public static int callerCode = 2131886219;
    public static int callerCodeLable = 2131886227;
    public static int callerCode1 = 2131886220;
    public static int callerCode2 = 2131886221;
    public static int callerCode3 = 2131886222;
    public static int callerCode4 = 2131886223;
    public static int callerCode5 = 2131886224;
    public static int callerCode6 = 2131886225;
    public static int callerCode7 = 2131886226;
    /**
     * Differs from callerCode only in case; Java names are case-sensitive, so this is a separate
     * field holding 2131886228, not 2131886219.
     */
    public static int callercode = 2131886228;
    public static int tokenCantBeNull = 2131886646;
    public static int detectFace = 2131886282;
    public static int takePhotoFromFront = 2131886603;
    public static int error_in_recive_data = 2131886301;
    public static int takePhoto = 2131886602;
    public static int start = 2131886594;
    public static int errorInServerAddress = 2131886299;
    public static int ekycSteps = 2131886296;
    public static int toStartFillThisFields = 2131886641;
    public static int inQuiringRegistration = 2131886341;
    public static int login = 2131886367;
    public static int redirect = 2131886552;
    public static int language = 2131886347;
    public static int networkError = 2131886511;
    public static int sayThisWileRecording = 2131886560;
    public static int recordVideo = 2131886551;
    public static int videoIsNotValid = 2131886665;
    /**
     * With liveness (2131886361) declared earlier, the four liveness-prefixed fields here fill
     * 2131886362 to 2131886365 in name order rather than in the order written:
     * livenessAndVerification is 2131886362 and livenessUs is 2131886365.
     */
    public static int livenessStatus = 2131886364;
    public static int livenessAndVerification = 2131886362;
    public static int livenessFacetec = 2131886363;
    public static int livenessUs = 2131886365;
    public static int sendPicture = 2131886567;
    public static int signPhoto = 2131886584;
    public static int doSign = 2131886291;
    public static int checkSignPhoto = 2131886242;
    public static int selectSignMode = 2131886565;
    public static int signPad = 2131886583;
    public static int uploadSignature = 2131886658;
    /**
     * Its value 2131886229 comes directly after callercode (2131886228), so cancel closes the run
     * that starts at callerCode (2131886219).
     */
    public static int cancel = 2131886229;
    /**
     * Like every field here it is a plain mutable static: it holds 2131886326 once the class is
     * initialized, and any assignment to StringRes.getSign replaces that value for all later
     * readers.
     */
    public static int getSign = 2131886326;
}
