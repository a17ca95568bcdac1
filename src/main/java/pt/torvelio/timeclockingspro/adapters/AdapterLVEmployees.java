package pt.torvelio.timeclockingspro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;

/**
 * Backs a list of ItemLVEmployees. The list is held by reference, so changes to it appear after
 * notifyDataSetChanged.
 */
public class AdapterLVEmployees extends BaseAdapter {

	private ArrayList<ItemLVEmployees> LVitens;

	private LayoutInflater mInflater;

	public AdapterLVEmployees(Context context, ArrayList<ItemLVEmployees> itens) {
		//Itens que preencheram o listview
		LVitens = itens;
		//responsavel por pegar o Layout do item.
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Retorna a quantidade de itens
	 *
	 * @return
	 */
	public int getCount() {
		return LVitens.size();
	}

	/**
	 * Retorna o item de acordo com a posicao dele na tela.
	 *
	 * @param position
	 * @return
	 */
	public ItemLVEmployees getItem(int position) {
		return LVitens.get(position);
	}

	/**
	 * Retorna a posicao como id
	 *
	 * @param position
	 * @return
	 */
	public long getItemId(int position) {
		// The position is used as the id; ids change when the list is reordered.
		return position;
	}

	/**
	 * Monta a view do item
	 *
	 * @param position
	 *            position do item no adapter
	 * @param view
	 *            layout do item
	 * @param parent
	 * @return
	 */
	public View getView(int position, View view, ViewGroup parent) {
		ItemLVEmployees item = LVitens.get(position);
		// A fresh row is inflated on every call, so icons only ever need hiding.
		view = mInflater.inflate(R.layout.item_list_view_employees, null);

		TextView tvNomeFuncionario = view.findViewById(R.id.tvNomeFuncionario);
		TextView tvInfoFuncionario = view.findViewById(R.id.tvInfoFuncionario);
		ImageView ivTemplate = view.findViewById(R.id.ivTemplate);
		ImageView ivBioTemplate = view.findViewById(R.id.ivBioTemplate);

		// If recycled views are reused, both icons also need to be set back to VISIBLE when the
		// flag is true.
		if(!LVitens.get(position).hasTemplate()) {
			ivTemplate.setVisibility(View.INVISIBLE);
		}

		if(!LVitens.get(position).hasBioTemplate()) {
			ivBioTemplate.setVisibility(View.INVISIBLE);
		}

		tvNomeFuncionario.setText(item.getNomeFuncionario());
		tvInfoFuncionario.setText(item.getInfoFuncionario());

		return view;
	}
}
