/*
 * Lets the user build one order line from a category: each item group the category publishes
 * becomes a row, and row 0 starts with the main item already chosen. Tapping a row opens a picker
 * dialog for that group. When the activity first opens, these dialogs open one after another from
 * row 1. The `selections` list is built in `initItemGroups` before the adapter and views are
 * bound, so `init` must keep that order. Once every row is completed, the chosen items go to
 * `OrderManager`, and the activity finishes and opens checkout.
 */
package com.elvovia.sodacard.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.elvovia.base.data.PageAdapter;
import com.elvovia.data.Category;
import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.manager.OrderManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.BaseDialog;
import com.elvovia.sodacard.dialog.PreOrderDialog;
import com.elvovia.sodacard.order.UserSelection;
import com.elvovia.ui.ButtonFooter;
import com.elvovia.ui.ButtonProperties;
import com.elvovia.ui.ListContent;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class OptionItemActivity extends BaseActivity
{
	private static final String INTENT_CATEGORY  = "intent.category";
	private static final String INTENT_MAIN_ITEM = "intent.main.item";
	private static final String INTENT_STORE     = "intent.store";

	private Dialog         dialog;
	private GroupAdapter   adapter;
	/**
	 * One entry per filtered item group, in the same order as `itemGroups`, so index i in both
	 * lists refers to the same group.
	 */
	private List<UserSelection> selections;
	private Category       category;
	private List<ItemGroup> itemGroups;
	private Item           mainItem;
	
	
	@Override
	protected int getLayout()
	{
		return R.layout.activity_option_item;
	}
	
	@Override
	protected void init(Bundle savedInstanceState)
	{
		category = get(Category.class, INTENT_CATEGORY);
		mainItem = get(Item.class, INTENT_MAIN_ITEM);
		
		// Both extras are required; without them no rows can be built, so the activity shows an
		// error and closes.
		if(category == null || mainItem == null)
		{
			showToast(R.string.msg_internal_error);
			finish();
			return;
		}
		
		initItemGroups();
		
		adapter = new GroupAdapter();
		adapter.set(selections);
		
		initView();
		updateNextButton();
		
		// Row 0 is already filled with the main item, so the automatic dialog chain starts at row
		// 1 and only when there is such a row.
		if(selections.size() > 1)
		{
			showGroupDialog(1, true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView()
	{
		initAppBar(R.id.toolbar, category.getName());
		aq.id(R.id.btn_next).clicked(this, "nextClicked");
		aq.id(R.id.list_option_items).adapter(adapter).itemClicked(this, "itemClicked");
	}

	public void itemClicked(AdapterView<?> parent, View view, final int position, long id)
	{
		// Row 0 holds the main item and cannot be changed. A modifier row stays locked until the
		// row above it has an item selected.
		if(position == 0) return;
		UserSelection prev = selections.get(position); 
		if(prev.getGroup().isModifier() && !selections.get(position-1).hasSelectedItem()) return;
		showGroupDialog(position, false);
	}

	private void showGroupDialog(final int position, final boolean auto)
	{
		final UserSelection selection = selections.get(position);
		final boolean combo = selection.isCombo();
		
		// Only combo dialogs get this footer listener. It moves on when the selection is complete
		// and otherwise empties it; it returns true in both cases.
		ButtonProperties.OnClickListener bol = combo ? new ButtonProperties.OnClickListener()
		{
			@Override
			public boolean onClick(DialogInterface dialog, int which)
			{
				if( selection.isCompleted() ) selectCompleted(position, auto);
				else
				{
					selection.clear();
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		}
		: null;
		
		
		ListContent.OnItemClickListener<Item> itemClickListener = new ListContent.OnItemClickListener<Item>()
		{
			@Override
			public boolean onItemClick(DialogInterface dialog, AdapterView parent, Item o, int pos, View view)
			{
				// Sold-out items are refused with a toast, and returning false reports that the
				// tap was not accepted.
				if( o.isSoldOut() )
				{
					Toast.makeText(OptionItemActivity.this, getString(R.string.item_is_sold_out, o.getName()), Toast.LENGTH_SHORT).show();
					return false;
				}
				
				boolean needToClose = true;
				ItemGroup group = selection.getGroup();
				
				// Choosing "no need" also clears the modifier row that follows, because a modifier
				// for a skipped item has nothing to modify.
				if(o.isNoNeedItem())
				{
					selection.selectNoNeed();
					needToClose = true;
					deselectModifier(selection, position);
				}
				else
				{
					selection.setNoNeed(false);
					// A second tap on an item already chosen adds another unit in repeat groups
					// and removes the item in combo groups. Otherwise nothing changes.
					if(selection.hasSelectedItem(o))
					{
						if(group.isRepeat())
						{
							selection.addItem(o);
						}
						else if(combo)
						{
							selection.removeItem(o);
						}
					}
					else
					{
						// With choices == 1 a new pick replaces the old one. With choices > 1 it
						// is refused at the limit: for example, choices 3 with 3 already chosen
						// ignores the tap. Choices of 0 or less set no limit.
						boolean picked = true;
						int choice = group.getChoices();
						if(choice == 1)
						{
							selection.clear();
						}
						else if(choice > 1 && selection.getSelectedItemCount() >= choice)
						{
							picked = false;
						}
						if(picked) selection.addItem(o);
					}
					
					// Non-combo dialogs close after any accepted pick, while combo dialogs stay
					// open so the user can pick several items.
					needToClose = !combo;
				}

				// While a combo dialog stays open, its list and footer button are refreshed to
				// show the new state.
				if(!needToClose)
				{
					((PageAdapter)parent.getAdapter()).notifyDataSetChanged();
					updateDialogButton( dialog, selection );
				}
				else
				{
					selectCompleted(position, auto);
				}
			
				return needToClose;
			}

		};
		
		
		PreOrderDialog.OnItemDeleteClickListener itemDelListener = new PreOrderDialog.OnItemDeleteClickListener()
		{
			@Override
			public void onItemDeleteClicked(BaseAdapter adapter, UserSelection selection, Item item)
			{
				selection.removeItem(item);
				adapter.notifyDataSetChanged();
				updateDialogButton( dialog, selection );
			}
		};
		
		
		// Groups allowing several choices get the multi-item dialog, which also lets the user
		// delete chosen items.
		if(selection.getGroup().getChoices() > 1)
		{
			dialog = PreOrderDialog.createMultipleItemDialog(this, selection, itemClickListener, itemDelListener, bol);
		}
		else
		{
			dialog = PreOrderDialog.createDialog(this, selection, itemClickListener, bol);
		}
		aq.show(dialog);
	}

	
	/**
	 * Does nothing unless the dialog has a button footer. The right button reads OK when the
	 * selection is complete and Cancel otherwise, matching the two branches of the combo listener.
	 */
	private void updateDialogButton( DialogInterface dialog, UserSelection selection )
	{
		if( !(dialog instanceof BaseDialog) ) return;
		BaseDialog baseDialog = (BaseDialog)dialog;
		if( !(baseDialog.getFooter() instanceof ButtonFooter) ) return;
		Button button = ((ButtonFooter)baseDialog.getFooter()).getRightButton();
		boolean completed = selection.isCompleted();
		if( completed )
		{
			button.setActivated(true);
			button.setText(R.string.ok);
		}
		else
		{
			button.setActivated(false);
			button.setText(R.string.cancel_button);
		}
	}
	
	/**
	 * In auto mode, each finished row opens the next one. `getNextPosition` returns -1 at the end,
	 * so `next > 0` stops the chain.
	 */
	private void selectCompleted(int position, boolean auto)
	{
		aq.id(R.id.list_option_items).getListView().smoothScrollToPosition(position);
		updateNextButton();
		adapter.notifyDataSetChanged();
		if(auto)
		{
			int next = getNextPosition(position);
			if(next > 0)
			{
				showGroupDialog(next, true);
			}
		}
	}
	
	private double getTotal()
	{
		double total = 0;
		for(UserSelection selection : selections)
		{
			total += selection.getTotal();
		}
		return total;
	}
	
	private void updateNextButton()
	{
		if(hasCompletedSelection())
		{
			aq.id(R.id.btn_next).text(R.string.add_to_cart).getView().setActivated(true);
		}
		else
		{
			aq.id(R.id.btn_next).text(R.string.pls_select_all_necessary_item).getView().setActivated(false);
		}
	}
	
	public void nextClicked(View view)
	{
		next();
	}
	
	/**
	 * Adds to the order only when no row is incomplete; otherwise it asks the user to finish
	 * choosing.
	 */
	private void next()
	{
		int unselected = findUnselectedIndex();
		if(unselected == -1)
		{
			addToOrder();
		}
		else
		{
			showToast(R.string.pls_select_all_necessary_item);
		}
	}
	
	/**
	 * Skips one modifier row whose parent row has no selection. Example: with rows [main, drink,
	 * drink-modifier, side], position 1 with no drink chosen returns 3. If nothing follows the
	 * skipped row, it returns -1.
	 */
	private int getNextPosition(int position)
	{
		int size = itemGroups.size();
		if(size > position+1)
		{
			if(itemGroups.get(position+1).isModifier())
			{
				UserSelection selection = selections.get(position);
				if(selection.hasSelectedItem())
				{
					return position+1;
				}
				
				if(size > position+2) return position+2;
				else return -1;
			}
			else
			{
				return position+1;
			}
		}
		
		return -1;
	}
	
	public boolean hasCompletedSelection()
	{
		return findUnselectedIndex() == -1;
	}
	
	private int findUnselectedIndex()
	{
		for(int i = 0; i < selections.size(); i++)
		{
			if( !selections.get(i).isCompleted() ) return i;
		}
		return -1;
	}

	/**
	 * Public entry point that clears the following modifier after a "no need" pick. It calls
	 * `next()` while some row is incomplete and the pick was "no need" or in a non-modifier group,
	 * then refreshes the Next button.
	 */
	public void notifyItemSelected(UserSelection selection, ItemGroup group, int position)
	{
		deselectModifier(selection, position);
		
		if(!hasCompletedSelection() && ( selection.isNoNeed() || !group.isModifier() ))
		{
			next();
		}
		updateNextButton();
	}
	
	/**
	 * Acts only when the row is "no need". A modifier group in the next row is then also marked
	 * "no need" and its items are cleared.
	 */
	private void deselectModifier(UserSelection selection, int position)
	{
		if( selection.isNoNeed() )
		{
			int nextPos = position + 1;
			if(nextPos < selections.size())
			{
				UserSelection next = selections.get(nextPos);
				ItemGroup group = next.getGroup();
				if(group != null && group.isModifier())
				{
					next.setNoNeed(true);
					next.setItems(null);
				}
			}
		}
	}
	
	/**
	 * Flattens the selections into two parallel lists, repeating each item by its quantity so that
	 * index i pairs a group with an item. For example, cola with quantity 2 adds two cola entries,
	 * each with the drink group. The lists are checked to be the same size before they are handed
	 * to `OrderManager`.
	 */
	private void addToOrder()
	{
		OrderManager or = OrderManager.getInstance();
		List<ItemGroup> groups = new ArrayList();
		List<Item> items = new ArrayList();
		
		for(UserSelection selection : selections)
		{
			List<Item> chosen = selection.getItems();
			if(chosen != null && chosen.size() > 0)
			{
				for(Item choice : chosen)
				{
					int count = selection.getQuantity(choice);
					for(int i=0 ; i<count ; i++)
					{
						items.add( choice );
						groups.add( selection.getGroup() );
					}	
				}
			}
		}
		
		if(groups.size() != items.size())
		{
			showToast(R.string.msg_internal_error);
			return;
		}
		
		or.addItem( category.getId(), groups, items );
		finish();
		
		CheckoutActivity.start(this);
	}
	
	/**
	 * A "no need" item is inserted at index 0 of the group's own item list for every optional
	 * group and every modifier group. The two-step condition reduces to modifier or optional.
	 */
	private void initItemGroups()
	{
		itemGroups = filterItemGroup( category.getGroups() );
		
		selections = new ArrayList();
		
		for(ItemGroup group : itemGroups)
		{
			boolean addNoNeed = !group.isModifier() && group.isOptional();
			addNoNeed = addNoNeed || group.isModifier();
			if(addNoNeed)
			{
				Item noNeed = Item.createNoNeed( this.getString(R.string.no_need) );
				group.getItems().add(0, noNeed);
			}
			
			selections.add( new UserSelection(group, null) );
		}
		
		// Pre-selects the main item in the first row, which `itemClicked` keeps the user from
		// changing.
		selections.get(0).addItem(mainItem);
	}
	

	/**
	 * Keeps only groups with at least one published item; a null input is returned as null.
	 */
	private static List<ItemGroup> filterItemGroup(List<ItemGroup> origin)
	{
		if(origin == null) return null;
		
		List<ItemGroup> groups = new ArrayList();
		for(ItemGroup group : origin)
		{
			if(group.getPublishedItem().size() > 0)
			{
				groups.add(group);
			}
		}
		return groups;
	}
	
	
	
	// ----- Adapter -----------------------------------------------------------------------
	
	private class GroupAdapter extends PageAdapter<UserSelection>
	{
		/**
		 * Views are reused when possible. The price column shows the total once something is
		 * chosen or "no need" is set. Otherwise it shows "optional" for optional or modifier
		 * groups and "please select" for required ones.
		 */
		@Override
		protected View render(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null) 
				convertView = aq.inflate(convertView, R.layout.item_option_item, parent);

			aq2.recycle(convertView);
			
			UserSelection selection = getItem(position);
			ItemGroup group = selection.getGroup();
			
			aq2.id(R.id.tv_group_name).text( group.getName() );
			aq2.id(R.id.tv_item_name).text( selection.getItemNames() );
			
			if( selection.hasSelectedItem() )
			{
				aq2.id(R.id.tv_order_price).text( "$" + selection.getTotal() );
			}
			else if( selection.isNoNeed() )
			{
				aq2.id(R.id.tv_order_price).text( "$" + selection.getTotal() );
				aq2.id(R.id.tv_item_name).text( R.string.no_need );
			}
			else
			{ 

                String message;
                if( (!group.isModifier() && group.isOptional()) || group.isModifier())
                {
                    message = getString(R.string.optional);
                }
                else
                {
                    message = getString(R.string.please_select);
                }
                aq2.id(R.id.tv_order_price).text( message );
            }

			return convertView;
		}
	}
	
	
	
	// --- getters and Setters ------------------------------------------------------------
	
	public Category getCategory()
	{
		return category;
	}

	public Item getMainItem()
	{
		return mainItem;
	}

	public List<ItemGroup> getItemGroups()
	{
		return itemGroups;
	}
	
	public List<UserSelection> getSelections()
	{
		return selections;
	}

	/**
	 * Returns null for an index at or past the end of the list.
	 */
	public UserSelection getSelection(int selectionIndex)
	{
		if(selectionIndex < selections.size())
			return selections.get(selectionIndex);
		return null;
	}

	
	// --- Navigation Methods ------------------------------------------------------------
	
	public static void start(Context context, Category category, Item mainItem)
	{
		// `init` reads both extras back and closes the activity if either one is missing.
		Intent intent = new Intent(context, OptionItemActivity.class);
		intent.putExtra(INTENT_CATEGORY, category);
		intent.putExtra(INTENT_MAIN_ITEM, mainItem);
		context.startActivity(intent);
	}
}
