package com.galsanix.sdk.api;

import h.d.d.m_2;

import s.a0.a;
import s.a0.f_2;
import s.a0.i_2;
import s.a0.o_2;
import s.a0.s_2;
import s.a0.t_2;
import s.d;

/**
 * MW web service API.
 */
public interface MWWebservice {
    /**
     * Shares its path with signInByToken; only the body differs.
     */
    @o_2("sign_in/{partner}")
    d<m_2> signIn(
            @s_2("partner") String partner,
            @a m_2 params);

    @o_2("sign_in/{partner}")
    d<m_2> signInByToken(
            @s_2("partner") String partner,
            @a m_2 params
    );

    /**
     * Takes no token and no parameters.
     */
    @f_2("server_validation")
    d<m_2> validation();

    /**
     * Calls that take a token send it in the "mw-jwt" header.
     */
    @o_2("create_profile")
    d<m_2> createProfile(
            @i_2("mw-jwt") String jwtToken,
            @a m_2 params);

    @o_2("delete_profile_by_id/{id}")
    d<m_2> deleteProfileById(
            @i_2("mw-jwt") String jwtToken,
            @s_2("id") String id);

    @f_2("list_profiles/app_list/{sort}")
    d<m_2> listProfiles(
            @i_2("mw-jwt") String jwtToken,
            @s_2("sort") String sort);

    /**
     * Page and size go in the query string; the others are path segments, so none may be empty.
     */
    @f_2("list_profiles_page/{sort}/{order}/{filter}")
    d<m_2> listProfilesPage(
            @i_2("mw-jwt") String jwtToken,
            @s_2("sort") String sort,
            @s_2("order") String order,
            @s_2("filter") String filter,
            @t_2("page") int page,
            @t_2("size") int size);

    /**
     * The trailing slash is part of the path.
     */
    @f_2("list_profiles_sort/app_list/{sort}/{order}/{filter}/")
    d<m_2> listProfilesSort(
            @i_2("mw-jwt") String jwtToken,
            @s_2("sort") String sort,
            @s_2("order") String order,
            @s_2("filter") String filter);

    @f_2("list_profile/{profile_id}")
    d<m_2> getProfile(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String id);

    @o_2("update_profile/{profile_id}")
    d<m_2> updateProfile(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String id,
            @a m_2 params);

    @f_2("get_profile_info_by_id/{profile_id}")
    d<m_2> getProfileInfoById(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String id);

    @f_2("get_profile_photos_by_id/{profile_id}")
    d<m_2> getProfilePhotosById(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String id);

    @f_2("get_profile_abc_joint_photos_by_id/{profile_id}")
    d<m_2> getJointPhotosById(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String id);

    @o_2("delete_user_photos_of_profile/{profile_id}")
    d<m_2> deleteProfilePhotos(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String id);

    /**
     * Client id and API key travel in the path, not in headers.
     */
    @f_2("check_sdk/{client_id}/{api_key}")
    d<m_2> checkSdk(
            @s_2("client_id") String clientId,
            @s_2("api_key") String apiKey);

    @o_2("get_measurements_by_profile_id/{profile_id}")
    d<m_2> getMeasurementsById(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String profileId,
            @a m_2 params);

    @o_2("update_measurements/{profile_id}")
    d<m_2> updateMeasurements(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String profileId,
            @a m_2 params);

    /**
     * Uses POST even though it sends no body.
     */
    @o_2("get_remarks_by_profile_id/{profile_id}")
    d<m_2> getRemarks(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String profileId);

    @o_2("update_remarks/{profile_id}")
    d<m_2> updateRemarks(
            @i_2("mw-jwt") String jwtToken,
            @s_2("profile_id") String profileId,
            @a m_2 params);

    @f_2("get_app_config")
    d<m_2> getAppConfig();

    @o_2("register_mirror")
    d<m_2> registerMirror(
            @i_2("mw-jwt") String jwtToken,
            @a m_2 params);
}
