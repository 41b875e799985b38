/*
 * Reads and writes menu data through a remote REST API. Most lookups of menus, categories, option
 * groups and options POST a small filter DTO holding an id or URL plus active and archive flags,
 * and map the JSON reply onto the model type. Insert and update POST the Menu itself and return
 * the server's copy, while delete and one branch lookup use GET with the value built into the URL.
 * The only shared state is the RestTemplate set through setRestTemplate, which must be called
 * before any other method. Array replies are wrapped as fixed-size lists.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.FindCategoryByCategoryUrlDTO;
import com.selnenix.core.dto.FindCategoryByIdDTO;
import com.selnenix.core.dto.FindMenuByBranchIdDTO;
import com.selnenix.core.dto.FindMenuByCategoryIdDTO;
import com.selnenix.core.dto.FindMenuByCategoryUrlDTO;
import com.selnenix.core.dto.FindMenuByIdDTO;
import com.selnenix.core.dto.FindMenuIdNamesByBranchIdDTO;
import com.selnenix.core.dto.FindMenusByBranchIdDTO;
import com.selnenix.core.dto.FindMenusByBranchIdWithLimitDTO;
import com.selnenix.core.dto.FindOptionByIdDTO;
import com.selnenix.core.dto.FindOptionGroupByIdDTO;
import com.selnenix.core.dto.FindParentOptionByOptionGroupIdDTO;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OptionGroup;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class MenuService {

    /**
     * Null until setRestTemplate runs; each method dereferences it directly, so an uninjected
     * instance fails with NullPointerException on first use.
     */
    private RestTemplate restTemplate;

    public void setRestTemplate(final RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * The active and archive arguments are copied into the request body unchanged, and the reply
     * is deserialized straight into a new Menu.
     */
    public Menu findMenuById(Integer id, Boolean active, Boolean archive) {
        final FindMenuByIdDTO findMenuByIdDTO = new FindMenuByIdDTO();
        findMenuByIdDTO.setId(id);
        findMenuByIdDTO.setActive(active);
        findMenuByIdDTO.setArchive(archive);
        final Menu menu = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-by-id", findMenuByIdDTO, Menu.class);
        return menu;
    }

    /**
     * This overload returns a single Menu for a branch via POST, while the one-argument overload
     * below returns a list via GET; Java picks between them purely by argument count.
     */
    public Menu findMenuByBranchId(Integer branchId, Boolean menuActive, Boolean menuArchive) throws Exception {
        final FindMenuByBranchIdDTO findMenuByBranchIdDTO = new FindMenuByBranchIdDTO();
        findMenuByBranchIdDTO.setBranchId(branchId);
        findMenuByBranchIdDTO.setMenuActive(menuActive);
        findMenuByBranchIdDTO.setMenuArchive(menuArchive);
        final Menu menu = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-menu-by-branchid", findMenuByBranchIdDTO, Menu.class);
        return menu;
    }

    /**
     * Here the filter is fixed in the query string as archive=0 and active=1 rather than passed
     * in. For mandantID 7 the URL is
     * .../api/v1/menus?branchID=7&excludeFields=...&archive=0&active=1, and a null mandantID is
     * appended as the text null.
     */
    public Collection<Menu> findMenuByBranchId(Integer mandantID) throws Exception {
        // excludeFields asks the API to leave out option groups, allergies, day times, tags,
        // ingredients and nutritions, which keeps the reply smaller than a full menu load.
        final String url = new StringBuilder("https://api.food-shop.example/api/v1/menus?branchID=").append(mandantID).append("&excludeFields=optionoptiongroups,productoptiongroups,allergies,productdaytimes,producttags,ingredients,nutritions&archive=0&active=1").toString();
        final Menu[] menus = restTemplate.getForObject(url, Menu[].class);
        // Arrays.asList wraps the array without copying and gives a fixed-size list, so add or
        // remove on the result throws UnsupportedOperationException.
        return Arrays.asList(menus);
    }

    public Menu findMenuByCategoryId(Integer categoryId, Boolean menuActive, Boolean menuArchive) {
        final FindMenuByCategoryIdDTO findMenuByCategoryIdDTO = new FindMenuByCategoryIdDTO();
        findMenuByCategoryIdDTO.setCategoryId(categoryId);
        findMenuByCategoryIdDTO.setMenuActive(menuActive);
        findMenuByCategoryIdDTO.setMenuArchive(menuArchive);
        final Menu menu = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-menu-by-categoryid", findMenuByCategoryIdDTO, Menu.class);
        return menu;
    }

    /**
     * Looks a menu up by its category's URL string instead of a numeric id; the string is sent in
     * the body, so it needs no URL encoding here.
     */
    public Menu findMenuByCategoryUrl(String categoryUrl, Boolean menuActive, Boolean menuArchive) {
        final FindMenuByCategoryUrlDTO findMenuByCategoryUrlDTO = new FindMenuByCategoryUrlDTO();
        findMenuByCategoryUrlDTO.setCategoryUrl(categoryUrl);
        findMenuByCategoryUrlDTO.setMenuActive(menuActive);
        findMenuByCategoryUrlDTO.setMenuArchive(menuArchive);
        final Menu menu = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-menu-by-categoryurl", findMenuByCategoryUrlDTO, Menu.class);
        return menu;
    }

    /**
     * insert and update differ only in path, /rest/menu versus /rest/menu/update; both POST the
     * whole Menu, and the returned object is a new instance built from the reply, so server-side
     * changes appear only on it, not on the argument.
     */
    public Menu insert(Menu menu) {
        return restTemplate.postForObject("https://api.food-shop.example/rest/menu", menu, Menu.class);
    }

    public Menu update(Menu menu) {
        return restTemplate.postForObject("https://api.food-shop.example/rest/menu/update", menu, Menu.class);
    }

    /**
     * Deletion is a GET on /rest/menu/delete/{id}, so id 12 gives .../rest/menu/delete/12, and the
     * server's Boolean reply is unboxed with booleanValue().
     */
    public boolean delete(Integer id) {
        final String url = new StringBuilder("https://api.food-shop.example/rest/menu/delete/").append(id).toString();
        return restTemplate.getForObject(url, Boolean.class).booleanValue();
    }

    /**
     * Same filter pattern as the menu lookups by category URL, but the reply is mapped onto a
     * Category.
     */
    public Category findCategoryByCategoryUrl(String categoryUrl, Boolean active, Boolean archive) {
        final FindCategoryByCategoryUrlDTO findCategoryByCategoryUrlDTO = new FindCategoryByCategoryUrlDTO();
        findCategoryByCategoryUrlDTO.setCategoryUrl(categoryUrl);
        findCategoryByCategoryUrlDTO.setActive(active);
        findCategoryByCategoryUrlDTO.setArchive(archive);
        final Category category = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-category-by-categoryurl", findCategoryByCategoryUrlDTO, Category.class);
        return category;
    }

    /**
     * Same filter pattern keyed by numeric id and returning a Category.
     */
    public Category findCategoryById(Integer id, Boolean active, Boolean archive) {
        final FindCategoryByIdDTO findCategoryByIdDTO = new FindCategoryByIdDTO();
        findCategoryByIdDTO.setId(id);
        findCategoryByIdDTO.setActive(active);
        findCategoryByIdDTO.setArchive(archive);
        final Category category = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-category-by-id", findCategoryByIdDTO, Category.class);
        return category;
    }

    /**
     * Same id-plus-flags pattern returning an OptionGroup from its own endpoint.
     */
    public OptionGroup findOptionGroupById(Integer id, Boolean active, Boolean archive) {
        final FindOptionGroupByIdDTO findOptionGroupByIdDTO = new FindOptionGroupByIdDTO();
        findOptionGroupByIdDTO.setId(id);
        findOptionGroupByIdDTO.setActive(active);
        findOptionGroupByIdDTO.setArchive(archive);
        final OptionGroup optionGroup = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-optiongroup-by-id", findOptionGroupByIdDTO, OptionGroup.class);
        return optionGroup;
    }

    /**
     * Same id-plus-flags pattern, returning a single Option.
     */
    public Option findOptionById(Integer id, Boolean active, Boolean archive) throws Exception {
        final FindOptionByIdDTO findOptionByIdDTO = new FindOptionByIdDTO();
        findOptionByIdDTO.setId(id);
        findOptionByIdDTO.setActive(active);
        findOptionByIdDTO.setArchive(archive);
        final Option option = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-option-by-id", findOptionByIdDTO, Option.class);
        return option;
    }

    /**
     * Looks up the Option that owns an option group; the group id goes through the DTO setter
     * spelled setOptioGroupId, and the flags are named for the parent option rather than the
     * group.
     */
    public Option findParentOptionByOptionGroupId(Integer optionGroupId, Boolean parentOptionActive, Boolean parentOptionArchive) {
        final FindParentOptionByOptionGroupIdDTO findParentOptionByOptionGroupIdDTO = new FindParentOptionByOptionGroupIdDTO();
        findParentOptionByOptionGroupIdDTO.setOptioGroupId(optionGroupId);
        findParentOptionByOptionGroupIdDTO.setParentOptionActive(parentOptionActive);
        findParentOptionByOptionGroupIdDTO.setParentOptionArchive(parentOptionArchive);
        final Option option = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-parentoption-by-optiongroupid", findParentOptionByOptionGroupIdDTO, Option.class);
        return option;
    }

    /**
     * Plural counterpart of findMenuByBranchId(Integer, Boolean, Boolean): it posts the same kind
     * of filter to a different endpoint, reads a Menu array and wraps it as a fixed-size list.
     */
    public Collection<Menu> findMenusByBranchId(Integer branchId, Boolean menuActive, Boolean menuArchive) {
        final FindMenusByBranchIdDTO findMenusByBranchIdDTO = new FindMenusByBranchIdDTO();
        findMenusByBranchIdDTO.setBranchId(branchId);
        findMenusByBranchIdDTO.setMenuActive(menuActive);
        findMenusByBranchIdDTO.setMenuArchive(menuArchive);
        final Menu[] menus = restTemplate.postForObject("https://api.food-shop.example/rest/menu/find-menus-by-branchid", findMenusByBranchIdDTO, Menu[].class);
        return Arrays.asList(menus);
    }

    /**
     * The caller's DataTablesRequest is forwarded inside the filter DTO unchanged; exchange is
     * used instead of postForObject because a generic target type such as DataTablesResponse<Menu>
     * cannot be given as a plain Class.
     */
    public DataTablesResponse<Menu> findMenusByBranchIdWithLimit(Integer branchId, Boolean menuActive, Boolean menuArchive, DataTablesRequest dataTablesRequest) {
        final FindMenusByBranchIdWithLimitDTO findMenusByBranchIdWithLimitDTO = new FindMenusByBranchIdWithLimitDTO();
        findMenusByBranchIdWithLimitDTO.setBranchId(branchId);
        findMenusByBranchIdWithLimitDTO.setMenuActive(menuActive);
        findMenusByBranchIdWithLimitDTO.setMenuArchive(menuArchive);
        findMenusByBranchIdWithLimitDTO.setDataTablesRequest(dataTablesRequest);
        // The parameterized type reference carries the Menu element type, so the rows are built
        // as Menu objects.
        final DataTablesResponse<Menu> menuDataTablesResponse = restTemplate.exchange("https://api.food-shop.example/rest/menu/find-menus-by-branchid-with-limit", HttpMethod.POST, new HttpEntity<FindMenusByBranchIdWithLimitDTO>(findMenusByBranchIdWithLimitDTO), new ParameterizedTypeReference<DataTablesResponse<Menu>>() {}).getBody();
        return menuDataTablesResponse;
    }

    /**
     * Returns menu ids mapped to names for a branch; the active and archive arguments are stored
     * under the DTO's menuActive and menuArchive fields.
     */
    public Map<Integer, String> findMenuIdNamesByBranchId(Integer branchId, Boolean active, Boolean archive) {
        final FindMenuIdNamesByBranchIdDTO findMenuIdNamesByBranchIdDTO = new FindMenuIdNamesByBranchIdDTO();
        findMenuIdNamesByBranchIdDTO.setBranchId(branchId);
        findMenuIdNamesByBranchIdDTO.setMenuActive(active);
        findMenuIdNamesByBranchIdDTO.setMenuArchive(archive);
        // The parameterized type reference carries the key and value types, so the JSON object
        // keys are converted to Integer.
        final Map<Integer, String> menuIdNameMap = restTemplate.exchange("https://api.food-shop.example/rest/menu/find-menuidnames-by-branchid", HttpMethod.POST, new HttpEntity<FindMenuIdNamesByBranchIdDTO>(findMenuIdNamesByBranchIdDTO), new ParameterizedTypeReference<Map<Integer, String>>() {}).getBody();
        return menuIdNameMap;
    }

}
